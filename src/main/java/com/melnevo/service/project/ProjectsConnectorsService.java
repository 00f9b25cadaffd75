/*
 * Serves a GET that maps each project visible to the caller to its list of connector
 * configurations. It needs no permission because the project list comes from the caller's own
 * visibility filter. Each configuration is loaded through
 * ProjectServiceUtils.retrieveProjectConfig, which also sorts each connector's options by
 * visibility.
 */
package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;

/** Service returning the connector configurations for all projects. */
@Path("api/project-connectors")
@ServiceType(EServiceType.WEB_UI)
public class ProjectsConnectorsService extends ApiBase {

	/** Returns the connector configurations of all projects visible to the user, keyed by project ID. */
	@GET
	@Operation(summary = "Returns all projects' connectors", description = "Returns information about the connector configurations "
			+ "associated with each project. "
			+ "The service returns the connector configurations only for projects visible to the user "
			+ "and thus no permissions are required.")
	@RequiresNoPermission
	public Map<String, List<ConnectorConfiguration>> getProjectsConnectors() throws StorageException {
		Map<String, List<ConnectorConfiguration>> connectorMap = new HashMap<>();

		// Visibility replaces an explicit permission check, since users receive only projects
		// returned by this call.
		List<String> projects = info.getPermissions().getVisibleProjects(false, true, true);
		for (String projectId : projects) {
			// An unknown connector type in any single project throws a server error and aborts the
			// whole response, not just that entry.
			ProjectConfiguration configuration = ProjectServiceUtils.retrieveProjectConfig(projectId,
					getIndexLayer());
			// The map is a HashMap, so the order of project keys in the response is not defined.
			connectorMap.put(projectId, configuration.getConnectors());
		}

		// A caller with no visible projects receives an empty map.
		return connectorMap;
	}
}
