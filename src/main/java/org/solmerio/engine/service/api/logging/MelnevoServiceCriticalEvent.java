package org.solmerio.engine.service.api.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a service method whose calls are critical events, recorded with the given message. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MelnevoServiceCriticalEvent {

	/** The message recorded for a call. */
	String value();
}
