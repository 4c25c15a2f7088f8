/*
 * Hook descriptor for methods and constructors, kept in class files under default retention.
 */
package pro.gravit.launcher;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(value = {ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface MethodHook {
    String value();
    String name() default "";
    String description() default "";
    // Annotation types to order this hook against; empty by default.
    Class<? extends Annotation>[] before() default {};
    Class<? extends Annotation>[] after() default {};
}
