/*
 * Signals that no project is configured for a requested SAP system id. The class also acts as its
 * own JAX-RS exception mapper, turning itself into a 500 response whose reason phrase carries the
 * exception message.
 */
package com.melnevo.service.admin.sap;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/** Exception for failed update request due to no such configured sysid. */
@Provider
public class SapSystemIdNotFoundException extends InternalServerErrorException
		implements ExceptionMapper<SapSystemIdNotFoundException> {

	private static final long serialVersionUID = 1L;


	public SapSystemIdNotFoundException() {
		super("SAP system id is not configured for any project. " +
				"Please contact your Melnevo administrator.");
	}

	public SapSystemIdNotFoundException(String sapSystemId) {
		super(String.format("SAP system with id %s is not configured for any project. " +
				"Please contact your Melnevo administrator.", sapSystemId));
	}

	@Override
	public Response toResponse(SapSystemIdNotFoundException exception) {
		// A custom status type is used so the reason phrase is the exception message rather than
		// the standard text for status 500.
		return Response.status(new SapSystemIdNotFoundExceptionStatusType(Response.Status.INTERNAL_SERVER_ERROR,
				exception.getMessage())).build();
	}

}
