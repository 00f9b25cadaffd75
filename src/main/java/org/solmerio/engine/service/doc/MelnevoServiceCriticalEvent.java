package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Marks a service (on the older service base) whose calls with the given method are critical events. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MelnevoServiceCriticalEvent {

	/** The method whose calls are critical events. */
	EHttpMethod method();

	/** The message recorded for a call. */
	String message();
}
