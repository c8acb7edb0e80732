package de.eq3.cbcs.vertx.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The verticle is deployed only after a verticle whose class name ends with the value is.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WaitForDeployment {
	/**
	 * Matched as a suffix, so a short value can match several classes.
	 */
	String value();
}
