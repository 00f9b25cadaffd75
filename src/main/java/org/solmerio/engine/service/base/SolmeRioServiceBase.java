package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Base class of the services marked with {@link org.solmerio.engine.service.doc.ASolmeRioService}.
 * One instance answers one request, through {@link #process(HttpQuery)}.
 */
public abstract class SolmeRioServiceBase extends ApiBase {

	/** Answers the request. */
	public abstract HttpResult process(HttpQuery query) throws StorageException, ServiceException;

	/** Creates a plain text result. */
	protected HttpResult createTextResult(String text) {
		return new HttpResult(EMimeType.PLAIN, text == null ? "" : text);
	}
}
