package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** The endpoint requires these permissions on the project of the path. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresProjectPermission {

	/** The permissions. */
	EProjectPermission[] value();
}
