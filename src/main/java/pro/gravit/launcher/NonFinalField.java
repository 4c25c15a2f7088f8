/*
 * Marks a field that must not be declared final; with Error Prone in the build, its
 * IncompatibleModifiers check reports any annotated field that also carries the final modifier.
 */
package pro.gravit.launcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.google.errorprone.annotations.IncompatibleModifiers;
import com.google.errorprone.annotations.Modifier;

/**
 * Runtime retention keeps this readable by reflection; fields only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        ElementType.FIELD
})
@IncompatibleModifiers(modifier = Modifier.FINAL)
public @interface NonFinalField {
}
