/*
 * REST endpoint that returns the set of extended resource types for an element at a given commit.
 * The optional t parameter yields one history access option, which is used for both indices. The
 * architecture mapping index resolves the requested path, and the extended resource type index
 * answers for the resolved path. A path that does not resolve produces an empty set rather than an
 * error.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;

import java.util.EnumSet;
import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to calculate the extended resource type of resources / composites.
 */
@Path("api/projects/{project}/ext-resource-type")
public class ExtendedResourceTypeService extends ApiBase {

	/** GET service method to get extended resource type. */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get extended resource types", description = "Returns the extended resource types for an element.", tags = {
			"Source Code" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public EnumSet<EExtendedResourceType> getResourceTypes(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// Opened before path resolution, so it is opened even when the path turns out not to
		// resolve.
		ExtendedResourceTypeIndex extendedTypeIndex = openProjectIndex(ExtendedResourceTypeIndex.class,
				historyAccessOption);

		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(
				uniformPath.toString(),
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		// Only the resolved path is used as the key; the raw uniformPath from the request is never
		// passed to the type index.
		if (resolvedPath.isPresent()) {
			return extendedTypeIndex.getResourceTypes(resolvedPath.get());
		}
		// noneOf gives an empty EnumSet typed to EExtendedResourceType, so callers get a non-null
		// set in this case as well.
		return EnumSet.noneOf(EExtendedResourceType.class);
	}
}
