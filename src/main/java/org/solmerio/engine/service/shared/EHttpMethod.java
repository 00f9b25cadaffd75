package org.solmerio.engine.service.shared;

/** The HTTP methods the server answers. */
public enum EHttpMethod {

	/** GET */
	GET,

	/** POST */
	POST,

	/** PUT */
	PUT,

	/** DELETE */
	DELETE,

	/** PATCH */
	PATCH,

	/** HEAD */
	HEAD,

	/** OPTIONS */
	OPTIONS
}
