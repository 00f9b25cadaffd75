/*
 * Answers GET requests with the instance label read from the global storage system, returned as
 * plain text. The class carries the anonymous-service annotation.
 */
package com.melnevo.service.admin.config;

import com.melnevo.core.options.InstanceLabelOption;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

@ASolmeRioAnonymousService
@ASolmeRioService(id = "instance-label", type = ESolmeRioServiceType.CORE, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service allows to retrieve the server's instance label, as set in the admin " +
		"settings.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "The label of the instance, if set.", returnValue =
"Plain text")
public class InstanceLabelService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// Restricts the service to GET before any storage access happens.
		query.checkMethod(EHttpMethod.GET);

		try {
			return createTextResult(InstanceLabelOption.getLabel(getGlobalStorageSystem()));
		} catch (StorageException e) {
			// Storage failures are wrapped as an internal service error that keeps the original
			// exception as its cause and repeats its message. This wrapping is needed because
			// process declares only ServiceException.
			throw new InternalServiceException(
					"Could not retrieve the instance label from the database: " + e.getMessage(), e);
		}
	}
}
