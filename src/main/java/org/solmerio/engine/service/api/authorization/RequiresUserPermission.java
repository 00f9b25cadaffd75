package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/** The endpoint requires these permissions on the user named in the path. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresUserPermission {

	/** The permissions. */
	EBasicPermission[] value();

	/** The path parameter naming the user. */
	String entityPathParameter() default "user";
}
