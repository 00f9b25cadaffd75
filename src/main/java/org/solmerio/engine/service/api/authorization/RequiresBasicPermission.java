package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/** The endpoint requires these permissions on the entity named in the path. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresBasicPermission {

	/** The kind of entity. */
	EBasicPermissionScope scope();

	/** The path parameter naming the entity. */
	String entityPathParameter();

	/** The permissions. */
	EBasicPermission[] permissions();
}
