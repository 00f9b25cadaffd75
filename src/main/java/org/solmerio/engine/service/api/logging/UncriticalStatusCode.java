package org.solmerio.engine.service.api.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.core.Response;

/** Marks an error status of a method as expected, so it is not logged as a failure of the service. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UncriticalStatusCode {

	/** The status. */
	Response.Status value();
}
