package de.eq3.cbcs.vertx.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the conditions that the verticle fulfils through {@link Condition#fulfilled}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EnsuresCondition {
	/**
	 * Condition.fulfilled only reads these names; it does not call the method.
	 */
	String[] value();
}
