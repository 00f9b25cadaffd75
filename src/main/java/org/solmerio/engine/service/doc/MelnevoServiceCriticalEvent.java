package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Marks a service whose calls with the method are critical events, recorded with the message. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MelnevoServiceCriticalEvent {

	/** The HTTP method of the calls that are critical events. */
	EHttpMethod method();

	/** The message recorded for a call. */
	String message();
}
