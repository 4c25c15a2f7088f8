/*
 * Method annotation whose Error Prone IncompatibleModifiers check rejects any annotated method
 * declared public, private, static or final.
 */
package pro.gravit.launcher;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.google.errorprone.annotations.IncompatibleModifiers;
import com.google.errorprone.annotations.Modifier;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
@IncompatibleModifiers(modifier =
        {
                Modifier.PUBLIC,
                Modifier.PRIVATE,
                Modifier.STATIC,
                Modifier.FINAL
        })
public @interface ForbiddenMethodModifiers {
}
