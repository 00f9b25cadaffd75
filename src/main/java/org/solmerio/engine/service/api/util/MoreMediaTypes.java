package org.solmerio.engine.service.api.util;

import javax.ws.rs.core.MediaType;

/** Media types that {@link MediaType} does not name. */
public class MoreMediaTypes {

	/** CSV text. */
	public static final MediaType TEXT_CSV_TYPE = new MediaType("text", "csv");
}
