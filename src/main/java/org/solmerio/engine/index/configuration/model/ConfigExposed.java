package org.solmerio.engine.index.configuration.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field of a connector descriptor as an option that is set from the connector configuration. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigExposed {

	/** The name of the option in the connector configuration. */
	String name();

	/** The description of the option. */
	String description() default "";

	/** Whether the option must be given. */
	boolean required() default false;

	/** Whether a change of the option requires the project to be analyzed anew. */
	boolean changeRequiresReAnalysis() default false;

	/** Where the option is shown. */
	EConfigVisibility visibility() default EConfigVisibility.VISIBLE;
}
