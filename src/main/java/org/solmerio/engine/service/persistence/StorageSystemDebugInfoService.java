/*
 * Serves a plain-text debug dump of the storage system to administrators. After the administrative
 * permission check, it asks the index layer's raw storage system provider for the storage-info
 * capability. It returns either that capability's text or a fixed notice when the storage system
 * does not support it.
 */
package org.solmerio.engine.service.persistence;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Provides debug information about the storage system.
 */
@ASolmeRioService(id = "debug-storage-system-info", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Returns plain text providing some debug information about the storage system.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "plain text", description = "Returns statistics on the storage system.")
public class StorageSystemDebugInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {

		/* Only allow administrators to access this service. */
		getPermissions().checkAccessAdministrativeServices();

		// The capability is looked up again on every request from the raw provider rather than
		// from any schema-aware wrapper.
		Optional<IStorageInfoCapability> storageInfoCapability = getServiceInfo().getIndexLayer()
				.getRawStorageSystemProvider().getCapability(IStorageInfoCapability.class);
		// A missing capability is not treated as an error. It is answered with the same plain-text
		// result type as success, so callers get readable text instead of an exception.
		if (!storageInfoCapability.isPresent()) {
			return new HttpResult(EMimeType.PLAIN, "Info capability not supported by the storage system!");
		}

		// The capability's info string is passed through as the response body without any further
		// formatting.
		return new HttpResult(EMimeType.PLAIN, storageInfoCapability.get().getStorageInfo());
	}

}
