/*
 * Signals status 412 when the server lacks the setup a request needs; it takes only a message.
 */
package org.solmerio.engine.service.error;

/** The server is not set up for what the request needs. (HTTP 412) */
public class PreconditionFailedException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PreconditionFailedException(String message) {
		super(412, message);
	}
}
