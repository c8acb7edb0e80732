package de.eq3.cbcs.vertx.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The verticle is deployed only after the named condition is fulfilled.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WaitForCondition {
	/**
	 * Matches a name that Condition.fulfilled adds to the shared set.
	 */
	String value();
}
