/*
 * Serves GET requests for a single test execution. It first checks the method, read permission on
 * the project and that a target path is present. It then opens the test execution index at the
 * history point chosen from the query and looks up the execution by partition and target path. The
 * result is serialized, or the request fails with a bad request when no execution exists.
 */
package com.melnevo.service.tests;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This service returns the test execution of a specific element.
 */
@ASolmeRioService(id = "test-executions", scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TestExecutionWithPartition", description = "Returns a single test execution object")
@ASolmeRioServiceParameterDocs({
		// The partition parameter reuses TestHistoryService's name and description, but unlike
		// there it is not marked as required here.
		@ASolmeRioServiceParameterDoc(name = TestHistoryService.PARTITION_PARAMETER_NAME, description = TestHistoryService.PARTITION_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class TestExecutionService extends SolmeRioServiceBase {

	/** Service name */
	public static final String SERVICE_NAME = "test-executions";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is accepted, and any other method fails here before any permission or index
		// work.
		query.checkMethod(EHttpMethod.GET);

		getPermissions().checkReadCurrentProject();

		String partition = query.getStringParameter(TestHistoryService.PARTITION_PARAMETER_NAME);

		EHttpMethod method = query.getMethod();
		String target = query.getTarget();
		// An empty or missing target ends the request, since the lookup below is keyed by the
		// target path.
		if (StringUtils.isEmpty(target)) {
			throw new BadRequestException(method + " requires a target and no target was set in request.");
		}
		// The partition is passed on as read, with no emptiness check of its own.
		return elementGetQuery(partition, query.getTargetAsUniformPath(), query);
	}

	/** Get specific element. */
	private HttpResult elementGetQuery(String partition, UniformPath uniformPath, HttpQuery query)
			throws ServiceException, StorageException {
		// The index is opened at the history option the query selects, so the result reflects that
		// point in time rather than necessarily the latest state.
		TestExecutionIndex result = openProjectIndex(TestExecutionIndex.class, determineHistoryOption(query));

		TestExecutionWithPartition element = result.getTestExecution(partition, uniformPath);

		// A missing execution is reported as a bad request rather than as an empty result.
		if (element == null) {
			throw new BadRequestException("Resource for " + uniformPath + " doesn't exist.");
		}
		return serializeObjectToHttp(element, query);
	}
}
