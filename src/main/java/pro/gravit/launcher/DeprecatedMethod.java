/*
 * Deprecated method annotation that is recorded in class files but invisible to runtime
 * reflection.
 */
package pro.gravit.launcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
@Deprecated
public @interface DeprecatedMethod
{
	/**
	 * Required; there is no default value.
	 */
	public String [] value();
}
