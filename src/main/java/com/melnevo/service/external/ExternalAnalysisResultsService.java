/*
 * Schedules deletion jobs for a project's external analysis data instead of deleting anything
 * inside the request. process accepts only DELETE and checks the external-upload permission, then
 * processDelete picks one of two cases. The first deletes a single upload, identified by a commit
 * parsed from the "t" parameter. The second deletes a whole partition named by the "partition"
 * parameter. Either way a JobDescriptor is built for the current project with a different trigger
 * class and passed to the scheduler, and the reply only confirms that the job was queued.
 */
package com.melnevo.service.external;

import com.melnevo.index.external.input.DeleteExternalAnalysisPartitionTrigger;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultTrigger;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Service which allows to modify old external upload. Currently only allows to delete given uploads. */
@ASolmeRioService(id = "external-result-upload", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for " + ""
		+ " deleting external analysis results.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "SUCCESS", description = "Deletes the "
		+ "external upload (identified by branch and timestamp). Returns SUCCESS if the delete was scheduled.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.DELETE, name = ExternalAnalysisResultsService.PARTITION_PARAMETER,
		description = "If this is provided during a delete call, the entire partition of this name will be deleted.")
public class ExternalAnalysisResultsService extends SolmeRioServiceBase {

	/** the partition parameter */
	/* package */ static final String PARTITION_PARAMETER = "partition";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both checks run before any job is built, so a rejected request schedules nothing.
		query.checkMethod(EHttpMethod.DELETE);
		getPermissions().checkExternalUpload();
		return processDelete(query);
	}

	/** Processes a delete query. */
	private HttpResult processDelete(HttpQuery query) throws StorageException, BadRequestException {
		String partition = query.getStringParameter(PARTITION_PARAMETER);

		JobDescriptor deleteJob;
		// A non-empty partition wins: if it is given, any "t" parameter is ignored, and "t"
		// becomes mandatory only when partition is absent or empty.
		if (StringUtils.isEmpty(partition)) {
			query.requireParameter("t");
			deleteJob = createSingleUploadDeleteJob(parseCommit(query.getStringParameter("t")));
		} else {
			deleteJob = createPartitionDeleteJob(partition);
		}

		// The job is only queued here, and the success result below neither waits for nor reports
		// the outcome of the deletion.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), deleteJob);

		return createSuccessResult();
	}

	/**
	 * Creates a {@link JobDescriptor} for a delete of a single external analysis upload, identified by {@code commit}
	 */
	private JobDescriptor createSingleUploadDeleteJob(CommitDescriptor commit) {
		// The commit's string form is the job's argument, so the trigger receives the upload's
		// identity as text, and the third constructor argument is left null.
		return new JobDescriptor(getServiceInfo().getProjectId(), DeleteExternalAnalysisResultTrigger.class, null,
				commit.toString(), "External data deletion triggered by user.");
	}

	/** Creates a {@link JobDescriptor} for the deletion of an entire partition. */
	private JobDescriptor createPartitionDeleteJob(String partition) {
		// Same shape as the single-upload job, but with the partition trigger and the raw
		// partition name as argument.
		return new JobDescriptor(getServiceInfo().getProjectId(), DeleteExternalAnalysisPartitionTrigger.class, null,
				partition, "External data partition deletion triggered by user.");
	}
}
