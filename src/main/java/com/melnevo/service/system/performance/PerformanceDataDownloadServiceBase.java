package com.melnevo.service.system.performance;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for services which provide performance data as a download.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the report as download.", returnValue = "A textual CSV report.")
public abstract class PerformanceDataDownloadServiceBase extends SolmeRioServiceBase {

	/** The separator used between columns. */
	protected static final String SEPARATOR = ";";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method and the administrative permission are checked before any index is opened or
		// CSV content is built.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkAccessAdministrativeServices();

		// The download header makes clients treat the CSV as a file rather than as page content.
		return new HttpResult(EMimeType.CSV, createCsvContent(), HttpResult.getFileDownloadHeader());
	}

	/** Returns the CSV content. */
	protected abstract String createCsvContent() throws StorageException;

	/**
	 * Returns the performance indexes for all available tasks.
	 */
	protected PairList<String, PerformanceIndexBase> openPerformanceIndexes() throws StorageException {
		return openPerformanceIndexes(getIndexLayer());
	}

	/**
	 * Returns the performance indexes for all available tasks.
	 */
	public static PairList<String, PerformanceIndexBase> openPerformanceIndexes(
			IndexLayer indexLayer) throws StorageException {
		// The maintenance index always comes first, so it is the first group of rows in every CSV
		// built from this list.
		PairList<String, PerformanceIndexBase> result = new PairList<>();
		// performance statistics from the maintenance index
		result.add("##maintenance##", indexLayer.openPerformanceIndex("##maintenance##"));

		// performance statistics for all project indexes
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllEntries().extractSecondList()) {
			// Projects that are being deleted or reanalyzed are skipped, so their performance
			// indexes are never opened here.
			if (!project.isDeletingOrReanalyzing()) {
				result.add(project.getId(), indexLayer.openPerformanceIndex(project.getId()));
			}
		}
		return result;
	}

}
