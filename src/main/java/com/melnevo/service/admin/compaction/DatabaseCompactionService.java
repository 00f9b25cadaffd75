/*
 * Handles a request to compact the whole database. It first checks that the caller may use
 * administrative services. It then confirms that the raw storage system offers a compaction
 * capability. Finally it hands the work to the scheduler as an external maintenance job, so
 * compaction does not run inside the request. The success result only means the job was scheduled,
 * not that compaction has finished.
 */
package com.melnevo.service.admin.compaction;

import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Service to trigger a database compaction for the database.
 */
@ASolmeRioService(id = "database-compaction", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description =
		"Allows running a full compaction on the database. WARNING: This is likely a very "
				+ "expensive operation.")
public class DatabaseCompactionService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any storage lookup, so callers without administrative access are rejected
		// without touching the store.
		getPermissions().checkAccessAdministrativeServices();

		IStorageSystemProvider rootStorageSystem = getServiceInfo().getIndexLayer().getRawStorageSystemProvider();
		// The capability is looked up only to test for support; its value is not used further in
		// this method.
		Optional<ICompactionCapability> capability = rootStorageSystem.getCapability(ICompactionCapability.class);
		if (!capability.isPresent()) {
			throw new BadRequestException("The storage system in use does not support compaction.");
		}

		// The job description records the requesting user's name so the scheduled job can be
		// traced back to who asked for it.
		SchedulerCommunicator
				.scheduleExternalJob(getIndexLayer(),
						new JobDescriptor("##maintenance##",
								DatabaseCompactionTrigger.class, null, null,
								"Scheduled through the database compaction service by the user '"
										+ getUser().getUsername() + "'."));
		return createSuccessResult();
	}
}
