/*
 * Signals a missing permission by passing status 403 and the message to ServiceException;
 * ServicePermissions throws it from every failing check.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.error.ServiceException;

/** The user lacks a permission the request needs (HTTP 403). */
public class UnauthorizedException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnauthorizedException(String message) {
		super(403, message);
	}
}
