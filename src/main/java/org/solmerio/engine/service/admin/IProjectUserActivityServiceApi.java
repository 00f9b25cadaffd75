/*
 * Declares the REST contract for counting distinct active users across a set of projects over
 * whole days, in two shapes: one total for a day range, or one count per day. Both operations take
 * the same four query parameters: project ids, a required baseline timestamp, an optional end
 * timestamp, and group names whose members are left out of the count. A missing end arrives as -1
 * through the default value, and the implementation treats that as "only the baseline's day", so
 * -1 cannot be sent as a real end.
 */
package org.solmerio.engine.service.admin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.ServiceException;

/**
 * The parameter name constants are shared by both methods, so the aggregated and trend endpoints
 * accept identical query strings. The annotation level declares no permission check;
 * REQUIRED_PERMISSIONS only documents the per-project view check that an implementation has to
 * perform itself. The baseline is a boxed Long, so an absent value reaches the implementation as
 * null and can be rejected there. The end is a primitive long that always has a value, falling
 * back to its default.
 */
public interface IProjectUserActivityServiceApi {

	/** URL parameter for projects. */
	String PROJECTS_PARAMETER = "project-ids";
	/** URL parameter for aggregate. */
	String AGGREGATE_PARAMETER = "aggregate";
	/** URL parameter for users to exclude. */
	String EXCLUDED_USERS_PARAMETER = "exclude-group";
	/** Required permissions for opening this service. */
	String REQUIRED_PERMISSIONS = "Requires VIEW permissions on all projects given via the project parameter";

	/**
	 * Returns the number of unique users between the day of the <b>baseline</b> timestamp and the day of the
	 * <b>end</b> timestamp.
	 */
	@GET
	@Path("/aggregated")
	@RequiresNoPermission(description = REQUIRED_PERMISSIONS)
	@Operation(summary = "Get unique users count", description = "Returns the number of unique users between the day of the given start timestamp (inclusive) and the day of the given end timestamp (inclusive). "
			+ "There are two ways in which you can call this service: 1) Provide only the baseline timestamp to get the number of unique users on the day of the timestamp."
			+ " 2) Provide a baseline and end timestamp to get the number of unique users on every day from start of the day of the baseline to the end of the day of the end timestamp")
	Integer getNumberOfUniqueUsers(
			@QueryParam(PROJECTS_PARAMETER) @Parameter(description = "List of all ids of the projects.") List<String> projects,
			@QueryParam("baseline") @Parameter(description = "The baseline timestamp (inclusive).", required = true) Long baseline,
			@QueryParam("end") @Parameter(description = "The end timestamp (inclusive). If this is not given, "
					+ "only one trend entry will be returned, which is for the day on which the given baseline timestamp lies.") @DefaultValue("-1") long end,
			@QueryParam(EXCLUDED_USERS_PARAMETER) @Parameter(description = "Users in these groups are ignored in the user count. "
					+ "Group names can contain spaces.") List<String> excludedGroups)
			throws StorageException, ServiceException;

	/**
	 * Get unique users trend points for the projects.
	 */
	@GET
	@Path("/trend")
	@RequiresNoPermission(description = REQUIRED_PERMISSIONS)
	@Operation(summary = "Get unique users activity trend", description = "Returns a list of lists, where each list contains a pair of the date timestamp and the number of unique users on that date.")
	List<List<Number>> getProjectUserActivityTrend(
			@QueryParam(PROJECTS_PARAMETER) @Parameter(description = "List of all ids of the projects.") List<String> projects,
			@QueryParam("baseline") @Parameter(description = "The baseline timestamp (inclusive).", required = true) Long baseline,
			@QueryParam("end") @Parameter(description = "The end timestamp (inclusive). If this is not given, "
					+ "only one trend entry will be returned, which is for the day on which the given baseline timestamp lies.") @DefaultValue("-1") long end,
			@QueryParam(EXCLUDED_USERS_PARAMETER) @Parameter(description = "Users in these groups are ignored in the user count. "
					+ "Group names can contain spaces.") List<String> excludedGroups)
			throws StorageException, ServiceException;
}
