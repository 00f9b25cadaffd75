/*
 * Declares a public API GET operation returning the languages a project is configured for, taking
 * the project id from the path parameter named project and requiring view permission on that
 * project.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;

import eu.cqse.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

public interface IProjectLanguagesServiceApi {

	/**
	 * A StorageException from reading project data propagates to the caller as declared.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_0)
	@Operation(summary = "Get project languages", description = "Returns a list of languages a project has been configured for", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<ELanguage> getLanguages(@PathParam("project") String projectId) throws StorageException;

}
