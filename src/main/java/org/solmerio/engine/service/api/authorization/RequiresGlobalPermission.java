package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** The endpoint requires all of these global permissions. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresGlobalPermission {

	/** The permissions. */
	EGlobalPermission[] value();
}
