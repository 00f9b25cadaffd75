package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a service on {@link org.solmerio.engine.service.base.SolmeRioServiceBase}, reached at /{id}/... (global) or /p/{project}/{id}/... (project). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioService {

	/** The id of the service, the first path segment it answers at. */
	String id();

	/** The kind of service. */
	ESolmeRioServiceType type() default ESolmeRioServiceType.CORE;

	/** The scopes the service answers in. */
	ESolmeRioServiceScope[] scopes();
}
