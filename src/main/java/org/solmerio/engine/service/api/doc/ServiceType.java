package org.solmerio.engine.service.api.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the type of a service method, or of all methods of a service class. An
 * annotation on the method wins over one on the class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface ServiceType {

	/** The type of the service. */
	EServiceType value();
}
