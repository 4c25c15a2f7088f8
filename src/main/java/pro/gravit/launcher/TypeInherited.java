/*
 * Runtime-visible class annotation; through @Inherited, subclasses report it from getAnnotation
 * unless they declare their own.
 */
package pro.gravit.launcher;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface TypeInherited {
    /**
     * Empty array when omitted.
     */
    String[] value() default {};
}
