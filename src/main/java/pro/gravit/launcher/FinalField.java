package pro.gravit.launcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention keeps this readable by reflection; fields only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        ElementType.FIELD
})
@sLarofBZoxLv70(slarOF9s1IT3pZ = slArOFevVT56Pf.FINAL)
public @interface FinalField {
}
