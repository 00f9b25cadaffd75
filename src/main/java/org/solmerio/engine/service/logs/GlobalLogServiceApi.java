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
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * The endpoints of a global log: the entries of the global log and of the logs of all projects.
 *
 * @param <S>
 *            the short form of the entries
 * @param <D>
 *            the detailed form of the entries
 */
@Produces(MediaType.APPLICATION_JSON)
@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
public interface GlobalLogServiceApi<S extends ShortLogEntryBase, D extends DetailedLogEntryBase> {

	/** Returns the entries the parameters select. */
	@GET
	List<S> getAllShortLogs(@BeanParam LogFilteringParams params) throws StorageException;

	/** Returns the entries of at least WARN level the parameters select. */
	@GET
	@Path("warnings")
	List<S> getShortLogsWarnings(@BeanParam LogFilteringParams params) throws StorageException;

	/** Returns the entries of ERROR level the parameters select. */
	@GET
	@Path("errors")
	List<S> getShortLogsErrors(@BeanParam LogFilteringParams params) throws StorageException;

	/** Returns the entry with the timestamp, with its details. */
	@GET
	@Path("{timestamp: [0-9]+}")
	D getDetailedLog(@Parameter(description = "The timestamp of the entry.") @PathParam("timestamp") long timestamp)
			throws StorageException;

	/** Returns the number of entries of each level, by project. */
	@GET
	@Path("frequencies")
	List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException;

	/** Returns the selected entries as a text file. */
	@GET
	@Path("download")
	@Produces(MediaType.TEXT_PLAIN)
	Response downloadLog(@BeanParam LogFilteringParams params,
			@Parameter(description = "The maximum length of the file in characters, 0 for no limit.") @QueryParam("max-chars") @DefaultValue("0") int maxChars)
			throws StorageException;

	/** Returns the selected entries of at least WARN level as a text file. */
	@GET
	@Path("download/warnings")
	@Produces(MediaType.TEXT_PLAIN)
	Response downloadWarningsLog(@BeanParam LogFilteringParams params,
			@Parameter(description = "The maximum length of the file in characters, 0 for no limit.") @QueryParam("max-chars") @DefaultValue("0") int maxChars)
			throws StorageException;

	/** Returns the selected entries of ERROR level as a text file. */
	@GET
	@Path("download/errors")
	@Produces(MediaType.TEXT_PLAIN)
	Response downloadErrorsLog(@BeanParam LogFilteringParams params,
			@Parameter(description = "The maximum length of the file in characters, 0 for no limit.") @QueryParam("max-chars") @DefaultValue("0") int maxChars)
			throws StorageException;

	/** Deletes all entries. */
	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	void deleteAllLogs() throws StorageException;
}
