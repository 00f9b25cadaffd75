package org.solmerio.engine.service.api.versioning;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.melnevo.core.migration.EMelnevoVersion;

/**
 * Marks a service method, or all methods of a service class, as public API.
 * Only public API services appear in the public OpenAPI documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface PublicApi {

	/** The Melnevo version in which the service became public API. */
	EMelnevoVersion since();

	/**
	 * The Melnevo version in which the service was deprecated.
	 * {@link EMelnevoVersion#NONE} (the default) means it is not deprecated.
	 */
	EMelnevoVersion deprecatedSince() default EMelnevoVersion.NONE;
}
