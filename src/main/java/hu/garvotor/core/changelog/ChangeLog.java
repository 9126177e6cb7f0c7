/*
 * A type-only annotation kept at run time, so reflection can read its entries from loaded classes.
 */
package hu.garvotor.core.changelog;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Records who changed a class, when, and why. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ChangeLog {
	/**
	 * None of the four elements has a default, so every use must set each one.
	 */
	Author author();

	String comment();

	String date();

	LogType logTpye();
}
