package de.eq3.cbcs.legacy.communication.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that the RpcDispatcher serves under the given XML-RPC method name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RpcMethod {
	/**
	 * Several Java methods may share the same name; the dispatcher picks one by parameter count.
	 */
	String value();
}
