package pro.gravit.launcher;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class retention keeps this in bytecode but out of reflection; it applies to methods only.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
@sLarofBZoxLv70(slarOF9s1IT3pZ =
        {
                slArOFevVT56Pf.PUBLIC,
                slArOFevVT56Pf.PRIVATE,
                slArOFevVT56Pf.STATIC,
                slArOFevVT56Pf.FINAL
        })
public @interface ForbiddenMethodModifiers {
}
