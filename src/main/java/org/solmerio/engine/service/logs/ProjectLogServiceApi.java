package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * The endpoints of the log of a project.
 *
 * @param <S>
 *            the short form of the entries
 * @param <D>
 *            the detailed form of the entries
 */
@Produces(MediaType.APPLICATION_JSON)
@RequiresProjectPermission(EProjectPermission.VIEW)
public interface ProjectLogServiceApi<S extends ShortLogEntryBase, D extends DetailedLogEntryBase> {

	/** Returns the entries the parameters select. */
	@GET
	List<S> getAllShortLogs(@Parameter(description = "The project.") @PathParam("project") String project, @BeanParam LogFilteringParams params) throws StorageException;

	/** Returns the entries of at least WARN level the parameters select. */
	@GET
	@Path("warnings")
	List<S> getShortLogsWarnings(@Parameter(description = "The project.") @PathParam("project") String project, @BeanParam LogFilteringParams params) throws StorageException;

	/** Returns the entries of ERROR level the parameters select. */
	@GET
	@Path("errors")
	List<S> getShortLogsErrors(@Parameter(description = "The project.") @PathParam("project") String project, @BeanParam LogFilteringParams params) throws StorageException;

	/** Returns the entry with the timestamp, with its details. */
	@GET
	@Path("{timestamp: [0-9]+}")
	D getDetailedLog(@Parameter(description = "The project.") @PathParam("project") String project,
			@Parameter(description = "The timestamp of the entry.") @PathParam("timestamp") long timestamp)
			throws StorageException;

	/** Returns the number of entries of each level, by project. */
	@GET
	@Path("frequencies")
	List<ProjectLogLevelFrequencies> getLogFrequencies(@Parameter(description = "The project.") @PathParam("project") String project) throws StorageException;

	/** Returns the selected entries as a text file. */
	@GET
	@Path("download")
	@Produces(MediaType.TEXT_PLAIN)
	Response downloadLog(@Parameter(description = "The project.") @PathParam("project") String project,
			@BeanParam LogFilteringParams params,
			@Parameter(description = "The maximum length of the file in characters, 0 for no limit.") @QueryParam("max-chars") @DefaultValue("0") int maxChars)
			throws StorageException;

	/** Returns the selected entries of at least WARN level as a text file. */
	@GET
	@Path("download/warnings")
	@Produces(MediaType.TEXT_PLAIN)
	Response downloadWarningsLog(@Parameter(description = "The project.") @PathParam("project") String project,
			@BeanParam LogFilteringParams params,
			@Parameter(description = "The maximum length of the file in characters, 0 for no limit.") @QueryParam("max-chars") @DefaultValue("0") int maxChars)
			throws StorageException;

	/** Returns the selected entries of ERROR level as a text file. */
	@GET
	@Path("download/errors")
	@Produces(MediaType.TEXT_PLAIN)
	Response downloadErrorsLog(@Parameter(description = "The project.") @PathParam("project") String project,
			@BeanParam LogFilteringParams params,
			@Parameter(description = "The maximum length of the file in characters, 0 for no limit.") @QueryParam("max-chars") @DefaultValue("0") int maxChars)
			throws StorageException;

	/** Deletes all entries. */
	@DELETE
	@RequiresProjectPermission(EProjectPermission.EDIT)
	void deleteAllLogs(@Parameter(description = "The project.") @PathParam("project") String project) throws StorageException;
}
