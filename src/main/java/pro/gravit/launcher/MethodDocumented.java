/*
 * Documented method marker with default CLASS retention, so reflection never sees it.
 */
package pro.gravit.launcher;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
public @interface MethodDocumented {

}
