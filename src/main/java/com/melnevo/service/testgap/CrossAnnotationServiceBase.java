/*
 * Base class for test gap services whose coverage parameters may name other projects for cross
 * annotation. checkCrossAnnotationPermissions gathers each such project that the current user may
 * not read. If any are found, it throws a forbidden error whose response lists them, so subclasses
 * call it before fetching any data. createTgaRequest builds a request from the parameter beans and
 * turns an IllegalArgumentException into a bad-request error.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.string.StringUtils;

public abstract class CrossAnnotationServiceBase extends ApiBase {

	/** Checks that the user has the necessary permissions to access the cross annotation project data. */
	public void checkCrossAnnotationPermissions(CoverageSourceParameterBase coverageSourceParameters) throws StorageException {
		// All projects are checked before anything is thrown, so the error names every missing
		// project at once rather than only the first.
		List<String> projectsTheUserIsNotAllowedToAccess = findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(
				coverageSourceParameters);
		if (!projectsTheUserIsNotAllowedToAccess.isEmpty()) {
			throw new ForbiddenException(getResultMessageForUserWithInsufficientRights(projectsTheUserIsNotAllowedToAccess));
		}
	}

	/**
	 * Returns the result to show to the user if the user does not have permissions to view the requested data.
	 */
	protected Response getResultMessageForUserWithInsufficientRights(List<String> projectsTheUserIsNotAllowedToAccess) {
		// The project names are joined with ", ", so two denied projects a and b appear as "a, b"
		// in the message.
		return Response.status(Response.Status.FORBIDDEN)
				.entity("You do not have the necessary permissions to view this widget. Please request access to "
						+ "the following projects: " + StringUtils.concat(projectsTheUserIsNotAllowedToAccess, ", "))
				.build();
	}

	private List<String> findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(CoverageSourceParameterBase coverageSourceParameters)
			throws StorageException {
		// The global project index is handed to the parameters so they can resolve which projects
		// they refer to.
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);

		List<String> projectsWithoutPermissions = new ArrayList<>();
		for (String project : coverageSourceParameters.getCrossAnnotationProjects(projectIndex)) {
			// Denied projects keep the order in which getCrossAnnotationProjects yields them.
			if (!getPermissions().mayReadProject(project)) {
				projectsWithoutPermissions.add(project);
			}
		}
		return projectsWithoutPermissions;
	}

	/**
	 * Creates the TGA request described by the provided parameters.
	 */
	protected ITgaRequest createTgaRequest(CoverageSourceParameterBase coverageParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters, IssueTgaParameters issueTgaParameters) throws StorageException {
        // Invalid parameter combinations that surface as IllegalArgumentException become HTTP 400,
        // with the original exception kept as the cause.
        try {
            return ITgaRequest.createRequest(coverageParameters, timeIntervalParameters, tgaRequestParameters, issueTgaParameters, getServiceInfo());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e);
        }
    }
}
