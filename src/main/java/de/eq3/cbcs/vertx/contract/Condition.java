package de.eq3.cbcs.vertx.contract;

import java.lang.reflect.Method;
import java.util.Set;

import org.vertx.java.platform.Verticle;

/**
 * Marks deployment conditions as fulfilled in the shared set "deployment.conditions", which the
 * deployment manager polls.
 */
public final class Condition {

	private Condition() {
	}

	/**
	 * Fulfils every condition that an {@link EnsuresCondition} on a method of the verticle's class
	 * names.
	 */
	public static void fulfilled(Verticle verticle) {
		// One set per Vert.x instance, shared by every verticle in it; adding a name twice changes
		// nothing.
		Set<String> conditions = verticle.getVertx().sharedData().getSet("deployment.conditions");
		// getMethods sees public methods only, inherited ones included; an annotation on a
		// non-public method is ignored.
		for (Method method : verticle.getClass().getMethods()) {
			EnsuresCondition ensures = method.getAnnotation(EnsuresCondition.class);
			if (ensures != null) {
				for (String condition : ensures.value()) {
					conditions.add(condition);
				}
			}
		}
	}
}
