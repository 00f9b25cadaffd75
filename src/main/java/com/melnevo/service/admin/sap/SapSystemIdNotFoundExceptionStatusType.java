/*
 * Holds a status code and family copied from a standard status, plus a reason phrase supplied by
 * the caller. A response can then keep the standard code while reporting a custom reason.
 */
package com.melnevo.service.admin.sap;

import javax.ws.rs.core.Response;

/** Custom status type for exceptions. */
public class SapSystemIdNotFoundExceptionStatusType implements Response.StatusType {

	private final int statusCode;
	private final Response.Status.Family family;
	private final String reasonPhrase;

	/** Constructor */
	public SapSystemIdNotFoundExceptionStatusType(Response.Status status, String reasonPhrase) {
		this.statusCode = status.getStatusCode();
		this.family = status.getFamily();
		this.reasonPhrase = reasonPhrase;
	}

	@Override
	public Response.Status.Family getFamily() {
		return family;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getReasonPhrase() {
		return reasonPhrase;
	}

}
