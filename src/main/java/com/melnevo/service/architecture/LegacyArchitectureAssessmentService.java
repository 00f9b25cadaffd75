package com.melnevo.service.architecture;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Legacy service providing architecture assessments.
 */
@Path("p/{project}/arch-assessment")
@Hidden
public class LegacyArchitectureAssessmentService extends ApiBase {

	/**
	 * Injected by the container and used to obtain the delegate service, so the delegate gets its
	 * own injected context rather than being built with new.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * <p>
	 * Returns the assessment of the requested architecture, or of all architectures if requested.
	 * </p>
	 * <p>
	 * Delegates to {@link com.melnevo.service.architecture.ArchitectureAssessmentService}.
	 * </p>
	 *
	 * @param projectId                The id of the project where architectures are defined.
	 * @param uniformPath              UniformPath of the requested architecture.
	 * @param allAvailableAssessments  If the assessments of all architectures should be returned.
	 * @param unresolvedCommitDescriptor The descriptor of the commit for which the assessment should be returned.
	 * @return Not {@code null}.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response getArchitectureAssessments(
			@Parameter(description = "ID of the project where architectures are defined.") @PathParam("project") String projectId,
			@Parameter(description = "Uniform path of requested architecture") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The parameter to list the uniform paths of all architectures including information on their pending commits that touch these " +
					"architectures") @QueryParam("list") boolean allAvailableAssessments,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor unresolvedCommitDescriptor) throws StorageException {

		// Without the architecture-assessment index there is nothing to read, so an empty result
		// is returned without calling the delegate. Its shape still follows the list flag.
		if (!projectIndexExists("architecture-assessment")) {
			return createEmptyAssessment(allAvailableAssessments);
		}

		// Getting the delegate from the resource context lets the container inject its fields; a
		// plain instance would not have them.
		ArchitectureAssessmentService architectureAssessmentService = resourceContext.getResource(ArchitectureAssessmentService.class);
		// With list set, uniformPath is ignored and every architecture's assessment is returned.
		if (allAvailableAssessments) {
			return Response.ok(architectureAssessmentService.getAllArchitectureAssessments(projectId, unresolvedCommitDescriptor)).build();
		} else {
			return Response.ok(architectureAssessmentService.getArchitectureAssessment(projectId, uniformPath, unresolvedCommitDescriptor)).build();
		}
	}

	private Response createEmptyAssessment(boolean allAvailableAssessments) {
		if (allAvailableAssessments) {
			// An empty array keeps the response a list when list was requested, so callers
			// expecting several entries still get a list.
			return Response.ok(new ArchitectureAssessmentInfo[0]).build();
		}
		// A single empty assessment is returned for one-path requests, so callers always get an
		// object rather than null.
		return Response.ok(ArchitectureAssessmentUtils.EMPTY_ASSESSMENT).build();
	}

}
