package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.annotation.Repeatable;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Documents a parameter of a service. */
@Repeatable(ASolmeRioServiceParameterDocs.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioServiceParameterDoc {

	/** The HTTP methods the parameter applies to. */
	EHttpMethod[] methods() default {};

	/** The parameter name. */
	String name();

	/** The description of the parameter. */
	String description();

	/** Whether the parameter must be given. */
	boolean required() default false;
}
