package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.annotation.Repeatable;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Documents one HTTP method of a service. */
@Repeatable(ASolmeRioServiceMethodDocs.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioServiceMethodDoc {

	/** The HTTP method. */
	EHttpMethod method();

	/** The description of what the method does. */
	String description();

	/** The description of the returned value. */
	String returnValue() default "";
}
