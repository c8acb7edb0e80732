/*
 * Annotation kept at run time on fields that describe a configuration key: the kind of server it
 * applies to, its section, its value syntax, a description, a documented default and whether it is
 * optional.
 */
package de.eq3.cbcs.util.core.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a configuration key of {@link de.eq3.cbcs.util.core.ServicePropertyIdentifier}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ServicePropertyDocumentation {

	PropertyDocumentationSubject subject();

	PropertyDocumentationSection section();

	PropertyDocumentationValueSyntax syntax();

	String description();

	String defaultsTo() default "";

	boolean optional() default false;
}
