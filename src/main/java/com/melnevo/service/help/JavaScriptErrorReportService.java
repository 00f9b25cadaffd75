/*
 * Accepts JavaScript error reports from browsers via PUT and builds two log entries. The short
 * entry holds the time, project, message, URL, user and user agent; the detailed entry holds the
 * message as a single logging event. If the reported project name resolves, both entries go to
 * that project's error log index with the project ID attached. An empty project name or an unknown
 * project sends them to the global JavaScript error index instead. The reply is a fixed success
 * result.
 */
package com.melnevo.service.help;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.logging.ServiceLoggingFilter;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.timestamped.JavaScriptError;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/** Service for reporting Javascript errors occurring in browsers. */
@ASolmeRioService(id = "report-javascript-error", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for reporting Javascript errors occurred in a browser to the melnevo server log")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'", description = "Puts the recorded error in the corresponding index.")
public class JavaScriptErrorReportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any method other than PUT is rejected before the body is read.
		query.checkMethod(EHttpMethod.PUT);

		JavaScriptError javaScriptError = deserialize(query);
		// One timestamp is shared by both log entries and the logging event, so all three carry
		// the same time.
		long now = DateUtils.getNow().getTime();
		ShortJavaScriptErrorLog shortLog = new ShortJavaScriptErrorLog(now, javaScriptError.getProject(), javaScriptError.getErrorMessage(), javaScriptError.getUrl(), getLoggedUserName(), javaScriptError.getUserAgent());
		// The detailed log wraps the message in a one-element set of logging events at the index's
		// JavaScript log level.
		DetailedJavaScriptErrorLog detailedLog = new DetailedJavaScriptErrorLog(now,  CollectionUtils.asHashSet(new LoggingEventTransport(javaScriptError.getErrorMessage(), JavaScriptErrorIndex.JS_LOG_LEVEL, now)));

		// An empty project string selects the global index directly.
		if (!javaScriptError.getProject().isEmpty()) {
			logToProject(javaScriptError, shortLog, detailedLog);
		} else {
			logGlobal(shortLog, detailedLog);
		}

		return createSuccessResult();
	}

	private void logGlobal(ShortJavaScriptErrorLog shortLog, DetailedJavaScriptErrorLog detailedLog)
			throws StorageException {
		JavaScriptErrorIndex globalIndex = openGlobalIndex(JavaScriptErrorIndex.class, null);
		globalIndex.insertLog(shortLog, detailedLog);
	}

	private void logToProject(JavaScriptError javaScriptError, ShortJavaScriptErrorLog shortLog,
			DetailedJavaScriptErrorLog detailedLog) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// The reported name is resolved through the global project index. A name that does not
		// resolve falls back to the global log instead of failing the request.
		ProjectInfo project = projectIndex.resolveProject(javaScriptError.getProject());
		if (project == null) {
			logGlobal(shortLog, detailedLog);
			return;
		}

		// The short log is rebuilt from the original plus the resolved project ID.
		shortLog = new ShortJavaScriptErrorLog(shortLog, project.getId());

		// The entry is written to the project's own storage system, not the global one.
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem(project.getId());
		ProjectJavaScriptErrorLogIndex projectJavascriptErrorLogIndex = 
				projectStorageSystem.openProjectIndex(ProjectJavaScriptErrorLogIndex.class, null);
		projectJavascriptErrorLogIndex.insertLog(shortLog, detailedLog);
	}

	private String getLoggedUserName() throws StorageException {
		// Whether the real username appears in the log depends on the service-log setting in info.
		// The decision is delegated to ServiceLoggingFilter, which also receives the meta index.
		return ServiceLoggingFilter.determineLoggedUserName(info.isServiceLogIncludeUsers(), getUser().getUsername(),
				openGlobalIndex(MetaIndex.class, null));
	}

	// Parse failures reported as SolmeRioException are returned to the client as a bad request.
	private static JavaScriptError deserialize(HttpQuery query) throws BadRequestException {
		try {
			return JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), JavaScriptError.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Unable to parse error", e);
		}
	}

}
