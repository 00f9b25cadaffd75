/*
 * Provides a hidden GET endpoint under project-languages that returns the languages configured for
 * the project named by the project query parameter, with no permission required. The lookup is
 * delegated to the static ProjectLanguagesService.getProjectLanguages, using this service's index
 * layer.
 */
package com.melnevo.service.project;

import eu.cqse.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/**
 * An API for getting the configured project languages
 */
@Path("project-languages")
@Hidden
public class LegacyProjectLanguagesService extends ApiBase {

	/**
	 * Returns a list of languages the project has been configured for
	 */
	@GET
    @Operation(summary = "Get project languages", description = "Returns a list of languages a project has been configured for", tags = { "Project" })
	@RequiresNoPermission
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
    public ELanguage[] getLanguages(@QueryParam("project") String projectIdOrAlias) throws StorageException {
        // The query value may be a project id or an alias, and resolving it is left to the helper.
        List<ELanguage> languages = ProjectLanguagesService.getProjectLanguages(projectIdOrAlias, getIndexLayer());
        // The list is copied into an array, the declared return type, so an empty list yields an
        // empty array.
        return languages.toArray(new ELanguage[languages.size()]);
	}
}
