package com.melnevo.service.issues;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * REST service for issue-metrics.
 */
@Path("api/projects/{project}/issues/metrics")
public class IssueMetricsService extends ValueIndexListServiceBase<IssueMetricDescriptor> {

	/**
	 * Get all issue metric
	 */
	@GET
	@Operation(
	        summary = "Get issue metrics",
	        description = "Retrieves a list of issue metric descriptors available in the system.",
	        tags = { "Issues", "Metrics" }
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<IssueMetricDescriptor> getIssueMetrics() throws StorageException {
		// Returns only the descriptors, which are the second elements of the index entries. The
		// keys are dropped.
		return getIndex().getAllEntries().extractSecondList();
	}

	/**
	 * Creates a new issue metric descriptor with the specified details in the system.
	 *
	 * @param issueMetricDescriptor
	 * 	the new issue metric descriptor.
	 * @since 6.0.0
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	@Operation(
	        summary = "Create issue metric",
	        description = "Creates an issue metric descriptor in the system.",
			tags = { "Metrics", "Issues" }
	)
	@RequiresProjectPermission(EProjectPermission.EDIT_ISSUE_METRICS)
	public void createIssueMetricDescriptor(@RequestBody(required = true) IssueMetricDescriptor issueMetricDescriptor)
			throws StorageException, UnauthorizedException {
		// Creation goes through the base class so the descriptor is stored under its key. The
		// permission step it triggers does nothing here.
		createElementAndPermissions(issueMetricDescriptor);
	}

	/**
	 * Deletes a metric.
	 *
	 * @param issueMetricName
	 * 	The name of the metric to be deleted. If a metric with this name is not found in the system, a not
	 * 	found error occurs.
	 */
	@DELETE
	@Path("{issueMetricName}")
	@Operation(
	        summary = "Delete issue metric",
	        description = "Deletes an issue metric descriptor from the system.",
			tags = { "Metrics", "Issues" },
			responses = {
				@ApiResponse(responseCode = "404", description = "Issue metric with given name could not be found.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.EDIT_ISSUE_METRICS)
	public void deleteIssueMetricDescriptor(@Parameter(description = "Name of the issue metric to delete") @PathParam("issueMetricName") String issueMetricName)
			throws StorageException, UnauthorizedException {
		// An unknown name fails here with a not-found error before anything is deleted.
		IssueMetricDescriptor metricDescriptor = getElementWithExistsCheck(issueMetricName);
		deleteElementAndPermissions(metricDescriptor);
	}

	@Override
	protected ValueIndexBase<IssueMetricDescriptor> getIndex() throws StorageException {
		// The index is opened for the current project, so each project has its own set of metric
		// descriptors.
		return openProjectIndex(IssueMetricIndex.class, null);
	}
	
	@Override
	protected String getElementKey(IssueMetricDescriptor element) {
		// The descriptor name is the index key, and the delete endpoint looks descriptors up by
		// this name.
		return element.getName();
	}

	/**
	 * Issue metric descriptors have no permissions of their own. Access is governed by the project
	 * permissions declared on each endpoint.
	 */
	@Override
	protected void createPermissions(IssueMetricDescriptor newElement) {
		// no permissions to be created
	}

	/**
	 * Nothing to remove, because creation adds no permissions.
	 */
	@Override
	protected void deletePermissions(IssueMetricDescriptor deletedElement) {
		// no permissions to be deleted
	}
}
