/*
 * Exposes a REST API under api/instance-comparison for recording snapshots of this instance,
 * comparing a local snapshot with one on a remote instance, and listing, inspecting and deleting
 * both. Snapshots and comparisons are kept in two global indexes keyed by random UUID strings, and
 * every read keeps only entries whose options carry the logged-in user's name. Creating a record
 * stores it first and then schedules a trigger job that receives only its ID. A comparison's ID is
 * also appended to its local snapshot, and all read-modify-write access to the snapshot index runs
 * under one named lock through withSnapshotLock.
 */
package com.melnevo.service.admin.instance_comparison;

import com.google.common.collect.Iterables;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputation;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationIndex;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationOptions;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationTrigger;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for creating, comparing and managing snapshots of instances.
 */
@Path("api/instance-comparison")
public class InstanceComparisonService extends ApiBase {

	/** Returns the list of all available snapshots created by the logged-in user. */
	@GET
	@Path("snapshots")
	@Operation(summary = "Get all snapshots", description = "Returns the list of all available snapshots created by the logged-in user.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<InstanceComparisonSnapshotCreation> getAllSnapshots() throws StorageException {
		// Get all snapshots created by the current user.
		InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(
				InstanceComparisonSnapshotCreationIndex.class, null);
		// Reads every snapshot of every user. Ownership is decided afterwards in memory by
		// comparing the username stored in each snapshot's options.
		PairList<String, InstanceComparisonSnapshotCreation> allSnapshots = snapshotIndex.getAllEntries();
		String username = getUser().getUsername();
		// Uses exact, case-sensitive String.equals, so a snapshot stored under a differently cased
		// name is excluded. The result is then ordered newest first: createdOn values 100, 300,
		// 200 come back as 300, 200, 100.
		List<InstanceComparisonSnapshotCreation> snapshotsOfThisUser = CollectionUtils
				.filter(allSnapshots.extractSecondList(), x -> x.getOptions().getUsername().equals(username));

		// Sort by creation date.
		return CollectionUtils.sort(snapshotsOfThisUser,
				Comparator.comparingLong(InstanceComparisonSnapshotCreation::getCreatedOn).reversed());
	}

	/** Returns the list of all available comparisons created by the logged-in user. */
	@GET
	@Path("comparisons")
	@Operation(summary = "Get all comparisons", description = "Returns the list of all available comparisons created by the logged-in user.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<InstanceComparisonComputation> getAllComparisons() throws StorageException {
		// Get all comparisons created by the current user.
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class,
				null);
		// This is the same unfiltered full read as for snapshots. The user filter and newest-first
		// order are shared with getAssociatedComparisons through filterAndSortComparisons.
		PairList<String, InstanceComparisonComputation> allComparisons = comparisonIndex.getAllEntries();
		return filterAndSortComparisons(allComparisons.extractSecondList());
	}

	/** Returns the list of IDs of all available snapshots created by the logged-in user. */
	@GET
	@Path("snapshots/ids")
	@Operation(summary = "Get snapshot IDs", description = "Returns the list of IDs of all available snapshots created by the logged-in user. ", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<String> getAllSnapshotIds() throws StorageException {
		// Built on getAllSnapshots, so the IDs are already limited to the caller and keep the same
		// newest-first order.
		return CollectionUtils.map(getAllSnapshots(), InstanceComparisonSnapshotCreation::getId);
	}

	/** Returns the list of IDs of all available comparisons created by the logged-in user. */
	@GET
	@Path("comparisons/ids")
	@Operation(summary = "Get comparison IDs", description = "Returns the list of IDs of all available comparisons created by the logged-in user.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<String> getAllComparisonIds() throws StorageException {
		// Built on getAllComparisons, so the IDs are limited to the caller and ordered newest
		// first.
		return CollectionUtils.map(getAllComparisons(), InstanceComparisonComputation::getId);
	}

	/**
	 * Returns a single snapshot identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be
	 * as short as one character, as long as it unambiguously identifies the snapshot to be returned. Only snapshots
	 * created by the logged-in user are considered for this operation.
	 */
	@GET
	@Path("snapshots/{id}")
	@Operation(summary = "Get a snapshot", description = "Returns a single snapshot identified by the given ID or ID prefix. "
			+ "The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies the snapshot to be returned. "
			+ "Only snapshots created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public InstanceComparisonSnapshotCreation getSnapshot(
			@Parameter(description = "The ID of the snapshot to get. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId)
			throws StorageException {
		// Get the snapshots which match the ID/prefix and are created by the current user.
		InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(
				InstanceComparisonSnapshotCreationIndex.class, null);
		// The lookup uses the path value as given and may return several entries, including other
		// users' ones. Ambiguity is judged only after the user filter below.
		PairList<String, InstanceComparisonSnapshotCreation> snapshotMatches = snapshotIndex
				.getEntriesStartingWith(snapshotId);
		String username = getUser().getUsername();
		// Example: prefix "a" matches one snapshot of the caller and one of another user. Only the
		// caller's survives the filter, so the request succeeds. Two matches owned by the caller
		// lead to a 400 instead.
		List<InstanceComparisonSnapshotCreation> snapshotsOfThisUser = CollectionUtils
				.filter(snapshotMatches.extractSecondList(), x -> x.getOptions().getUsername().equals(username));

		// Check the snapshots that were found correspond to a unique snapshot.
		if (snapshotsOfThisUser.isEmpty()) {
			// Thrown both when nothing matches and when only other users' snapshots match, so
			// those look exactly like absent ones.
			throw new NotFoundException("Snapshot with ID " + snapshotId + " was not found.");
		} else if (snapshotsOfThisUser.size() > 1) {
			// BadRequestException maps to HTTP 400, asking the caller for a longer prefix.
			throw new BadRequestException("More than one snapshot with ID prefix " + snapshotId + " found.");
		}
		// The two checks above leave exactly one element, so getOnlyElement cannot fail here.
		return Iterables.getOnlyElement(snapshotsOfThisUser);
	}

	/**
	 * Returns a single comparison identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can
	 * be as short as one character, as long as it unambiguously identifies the comparison to be returned. Only
	 * comparisons created by the logged-in user are considered for this operation.
	 */
	@GET
	@Path("comparisons/{id}")
	@Operation(summary = "Get a comparison", description = "Returns a single comparison identified by the given ID or ID prefix. "
			+ "The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies the comparison to be returned. "
			+ "Only comparisons created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public InstanceComparisonComputation getComparison(
			@Parameter(description = "The ID of the snapshot to get. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String comparisonId)
			throws StorageException {
		// Get the comparisons which match the ID/prefix and are created by the current user.
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class,
				null);
		PairList<String, InstanceComparisonComputation> comparisonMatches = comparisonIndex
				.getEntriesStartingWith(comparisonId);
		String username = getUser().getUsername();
		// Mirrors getSnapshot: filter on the stored username, then 404 when nothing is left and
		// 400 when more than one match remains.
		List<InstanceComparisonComputation> comparisonsOfThisUser = CollectionUtils
				.filter(comparisonMatches.extractSecondList(), x -> x.getOptions().getUsername().equals(username));

		// Check the comparisons that were found correspond to a unique comparison.
		if (comparisonsOfThisUser.isEmpty()) {
			throw new NotFoundException("Comparison with ID " + comparisonId + " was not found.");
		} else if (comparisonsOfThisUser.size() > 1) {
			throw new BadRequestException("More than one comparison with ID prefix " + comparisonId + " found.");
		}
		return Iterables.getOnlyElement(comparisonsOfThisUser);
	}

	/**
	 * Returns the status (IN_PROGRESS, SUCCESS or FAILURE) of a single status identified by the given ID or ID prefix.
	 * The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a
	 * status. Only snapshots created by the logged-in user are considered for this operation.
	 */
	@GET
	@Path("snapshots/{id}/status")
	@Operation(summary = "Get a snapshot status", description = "Returns the status (IN_PROGRESS, SUCCESS or FAILURE) of a single status identified by the given ID or ID prefix. "
			+ "The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a status. "
			+ "Only snapshots created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public EInstanceComparisonStatus getSnapshotStatus(
			@Parameter(description = "The ID of the snapshot. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId)
			throws StorageException {
		// Prefix resolution and its 404/400 errors come from getSnapshot, so an unknown or
		// ambiguous prefix never yields a status.
		return getSnapshot(snapshotId).getStatus();
	}

	/**
	 * Returns the status (IN_PROGRESS, SUCCESS or FAILURE) of a single comparison identified by the given ID or ID
	 * prefix. The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously
	 * identifies a comparison. Only comparisons created by the logged-in user are considered for this operation.
	 */
	@GET
	@Path("comparisons/{id}/status")
	@Operation(summary = "Get a comparison status", description = "Returns the status (IN_PROGRESS, SUCCESS or FAILURE) of a single comparison identified by the given ID or ID prefix. "
			+ "The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a comparison. "
			+ "Only comparisons created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public EInstanceComparisonStatus getComparisonStatus(
			@Parameter(description = "The ID of the comparison. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String comparisonId)
			throws StorageException {
		// Uses the same prefix resolution and errors as getComparison.
		return getComparison(comparisonId).getStatus();
	}

	/**
	 * Returns the associated comparisons of a single snapshot identified by the given ID or ID prefix. The ID
	 * (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a
	 * snapshot. Only snapshots created by the logged-in user are considered for this operation.
	 */
	@GET
	@Path("snapshots/{id}/comparisons")
	@Operation(summary = "Get associated comparisons", description = "Returns the associated comparisons of a single snapshot identified by the given ID or ID prefix. "
			+ "The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a snapshot. "
			+ "Only snapshots created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<InstanceComparisonComputation> getAssociatedComparisons(
			@Parameter(description = "The ID of the snapshot. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId)
			throws StorageException {
		// The snapshot must belong to the caller, since the IDs come from getSnapshot. The stored
		// IDs are complete keys, so the comparisons are then loaded by getValues rather than by
		// prefix.
		List<String> associatedComparisonIds = getAssociatedComparisonIds(snapshotId);

		// Load the associated comparisons, keeping only those of the current user.
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class,
				null);
		// Filters again by each comparison's own username, which drops linked comparisons created
		// by other users, and orders the rest newest first.
		return filterAndSortComparisons(comparisonIndex.getValues(associatedComparisonIds));
	}

	/**
	 * Returns the IDs of the associated comparisons of a single snapshot identified by the given ID or ID prefix. The
	 * ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a
	 * snapshot. Only snapshots created by the logged-in user are considered for this operation.
	 */
	@GET
	@Path("snapshots/{id}/comparisons/ids")
	@Operation(summary = "Get associated comparison IDs", description = "Returns the IDs of the associated comparisons of a single snapshot identified by the given ID or ID prefix. "
			+ "The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a snapshot. "
			+ "Only snapshots created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<String> getAssociatedComparisonIds(
			@Parameter(description = "The ID of the snapshot. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId)
			throws StorageException {
		// Returns the snapshot's stored ID list as is. The per-comparison user filter used in
		// getAssociatedComparisons is not applied here.
		return getSnapshot(snapshotId).getAssociatedComparisonComputationIds();
	}

	/**
	 * Triggers creation of a snapshot of this instance and returns the ID of the created snapshot.
	 * <p>
	 * Additionally, a remote snapshot with the same parameters can be created and a comparison between the two
	 * scheduled.
	 */
	@POST
	@Path("snapshots")
	@Operation(summary = "Create snapshot", description = "Triggers creation of a snapshot of this instance and returns the ID of the created snapshot. "
			+ "Additionally, a remote snapshot with the same parameters can be created and a comparison between the two scheduled.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public String createSnapshot(
			@Parameter(description = "The timestamp used to determine when to cut off comparison. Useful when one instance has an ongoing analysis, and the other does not.") @FormParam("end-timestamp") String endTimestampString,
			@Parameter(description = "Optional regex pattern to specify which projects should be included in the snapshot. If a project has an alias, that will be used instead of its name.") @FormParam("project-inclusion-pattern") String projectInclusionPattern,
			@Parameter(description = "Optional regex pattern to specify which projects should be excluded from the snapshot. If a project has an alias, that will be used instead of its name.") @FormParam("project-exclusion-pattern") String projectExclusionPattern,
			@Parameter(description = "Whether to schedule a comparison with a remote instance that uses the same parameters.") @FormParam("schedule-remote-comparison") String shouldScheduleRemoteComparison,
			@Parameter(description = "URL of the remote instance") @FormParam("remote-url") String remoteUrl,
			@Parameter(description = "User name for the remote instance. May be empty, in this case locally logged in user is assumed.") @FormParam("remote-user") String remoteUserName,
			@Parameter(description = "Access token for the remote instance. " + "May be empty, in this case access token of locally logged in user is "
					+ "assumed.") @FormParam("remote-access-token") String remoteAccessToken)
			throws BadRequestException, SolmeRioException {

		// Create snapshot.
		String snapshotId = UUID.randomUUID().toString();
		// Without an end-timestamp, the current time in epoch milliseconds is the cut-off. A given
		// value is parsed as a long, so a non-numeric string throws NumberFormatException.
		long endTimestamp = System.currentTimeMillis();
		if (!StringUtils.isEmpty(endTimestampString)) {
			endTimestamp = Long.parseLong(endTimestampString);
		}
		// The options fix the requester's name, the project IDs or aliases visible to them at this
		// moment, both optional patterns and the cut-off. The same options object later supplies
		// the parameters of the remote request.
		InstanceComparisonSnapshotCreationOptions options = new InstanceComparisonSnapshotCreationOptions(
				getUser().getUsername(), getPermissions().getVisibleProjectsIdsOrAliases(), projectInclusionPattern,
				projectExclusionPattern, endTimestamp);
		InstanceComparisonSnapshotCreation snapshot = new InstanceComparisonSnapshotCreation(snapshotId, options,
				getInstanceName());
		// The entry is written before scheduling because the scheduled job is given only
		// snapshotId.
		writeSnapshot(snapshotId, snapshot);
		scheduleInstanceComparisonSnapshotCreationTrigger(snapshotId);

		// Create remote snapshot if necessary.
		if (!StringUtils.isEmpty(shouldScheduleRemoteComparison) && shouldScheduleRemoteComparison.equals("on")) {
			// Credentials are resolved after the local snapshot has already been stored and
			// scheduled. A bad user/token combination therefore fails with 400 but leaves that
			// local snapshot in place.
			InstanceCredentials remoteInstanceCredentials = getRemoteInstanceCredentials(remoteUrl, remoteUserName,
					remoteAccessToken);
			requestRemoteComparison(snapshotId, options, remoteInstanceCredentials);
		}

		// The local snapshot ID is returned even when a remote comparison was started. The
		// comparison's own ID is not returned by this endpoint.
		return snapshotId;
	}

	/**
	 * Triggers computation of the comparison between two snapshots and returns the ID of the new comparison.
	 * <p>
	 * One of the snapshots is stored locally, the other fetched from a remote instance.
	 */
	@POST
	@Path("comparisons")
	@Operation(summary = "Trigger comparison computation", description = "Triggers computation of the comparison between two snapshots and returns the ID of the new comparison. "
			+ "One of the snapshots is stored locally, the other fetched from a remote instance.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public String createComparison(
			@Parameter(description = "The ID of the local snapshot.") @FormParam("local-snapshot-id") String localSnapshotId,
			@Parameter(description = "The ID of the remote snapshot. May be empty or an incomplete prefix, as long as exactly one remote snapshot is uniquely identified.") @FormParam("remote-snapshot-id") String remoteSnapshotId,
			@Parameter(description = "URL of the remote instance") @FormParam("remote-url") String remoteUrl,
			@Parameter(description = "User name for the remote instance. May be empty, in this case locally logged in user is assumed.") @FormParam("remote-user") String remoteUserName,
			@Parameter(description = "Access token for the remote instance. " + "May be empty, in this case access token of locally logged in user is "
					+ "assumed.") @FormParam("remote-access-token") String remoteAccessToken)
			throws SolmeRioException {

		// Unlike the GET endpoints, localSnapshotId is used later as an exact index key, not a
		// prefix. remoteSnapshotId is stored in the options as given.
		InstanceCredentials remoteInstanceCredentials = getRemoteInstanceCredentials(remoteUrl, remoteUserName,
				remoteAccessToken);
		return createComparison(localSnapshotId, remoteSnapshotId, remoteInstanceCredentials);
	}

	/**
	 * Shared by the public endpoint and requestRemoteComparison. It stores the comparison, links
	 * it to the local snapshot under the lock, and only then schedules the trigger, so a job is
	 * started only for a comparison already linked.
	 */
	private String createComparison(String localSnapshotId, String remoteSnapshotId,
			InstanceCredentials remoteInstanceCredentials) throws StorageException {
		// Create comparison.
		String comparisonId = UUID.randomUUID().toString();
		// The options record the remote credentials, both snapshot IDs and the current username.
		// That username is what the ownership filters in the read endpoints compare against.
		InstanceComparisonComputation comparison = new InstanceComparisonComputation(comparisonId,
				new InstanceComparisonComputationOptions(remoteInstanceCredentials, localSnapshotId, remoteSnapshotId,
						getUser().getUsername()));
		// Comparison-index writes do not take withSnapshotLock; only the snapshot index is
		// guarded.
		writeComparison(comparisonId, comparison);

		// The local snapshot should reference this comparison.
		addComparisonComputationIdToSnapshot(localSnapshotId, comparisonId);

		// If linking threw because the local snapshot was missing, execution never reaches this
		// line. The comparison entry then stays stored, but no job is scheduled for it.
		scheduleInstanceComparisonComputationTrigger(comparisonId);

		return comparisonId;
	}

	/**
	 * Deletes the given snapshot and all associated comparisons permanently.
	 */
	@DELETE
	@Path("snapshots/{id}")
	@Operation(summary = "Delete snapshot", description = "Permanently deletes the given snapshot and all associated comparisons.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteSnapshot(
			@Parameter(description = "The ID of the snapshot to delete.") @PathParam("id") String snapshotId)
			throws BadRequestException, SolmeRioException {

		// Gather all associated comparisons first.
		List<String> comparisonIdsToRemove = new ArrayList<>();
		// Reading the ID list and removing the snapshot happen in one critical section. A
		// comparison linked concurrently is therefore either captured here or finds the snapshot
		// already gone.
		withSnapshotLock(() -> {
			InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(
					InstanceComparisonSnapshotCreationIndex.class, null);
			// Uses snapshotId as an exact key, unlike the GET endpoints that accept prefixes.
			InstanceComparisonSnapshotCreation snapshot = snapshotIndex.getValue(snapshotId);
			// The IDs are copied into the outer list because the lambda can only mutate an
			// effectively final local, and the deletions must run after the lock is released.
			comparisonIdsToRemove.addAll(snapshot.getAssociatedComparisonComputationIds());

			// Remove snapshot.
			snapshotIndex.removeValue(snapshotId);
		});

		// Delete all associated comparisons.
		for (String comparisonId : comparisonIdsToRemove) {
			// deleteComparison obtains the same lock itself, so it is called here outside the
			// critical section rather than nested in it. Each call rescans all snapshots for the
			// ID.
			deleteComparison(comparisonId);
		}
	}

	/** Deletes the given comparison permanently. */
	@DELETE
	@Path("comparisons/{id}")
	@Operation(summary = "Delete comparison", description = "Permanently deletes the given comparison.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteComparison(
			@Parameter(description = "The ID of the comparison to delete.") @PathParam("id") String comparisonId)
			throws SolmeRioException {

		// Delete comparison itself.
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class,
				null);
		// The comparison entry is removed first, outside the lock; its ID is stripped from the
		// snapshots afterwards.
		comparisonIndex.removeValue(comparisonId);

		// Remove associated comparison ID from all snapshots.
		withSnapshotLock(() -> {
			InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(
					InstanceComparisonSnapshotCreationIndex.class, null);
			// Loads every snapshot of every user, because nothing records which snapshots
			// reference the ID. The removal is applied to all of them, and the whole list is
			// written back.
			PairList<String, InstanceComparisonSnapshotCreation> snapshots = snapshotIndex.getAllEntries();
			for (Pair<String, InstanceComparisonSnapshotCreation> snapshotPair : snapshots) {
				InstanceComparisonSnapshotCreation snapshot = snapshotPair.getSecond();
				snapshot.removeAssociatedComparisonComputationId(comparisonId);
			}
			// All entries are rewritten in one setValues call while the lock is held, so a link
			// added concurrently cannot slip in between read and write.
			snapshotIndex.setValues(snapshots);
		});
	}

	/**
	 * Returns the name of this Melnevo instance.
	 */
	private String getInstanceName() {
		return getServiceInfo().getServerConfiguration().getInstanceName();
	}

	/**
	 * Returns the remote instance credentials from the provided parameters.
	 */
	private InstanceCredentials getRemoteInstanceCredentials(String remoteUrl, String remoteUserName,
			String remoteAccessToken) throws StorageException {

		// A remote user name requires an explicit token, but a token alone is allowed. Examples:
		// user "bob" with no token gives 400. No user with token "t" gives the local name with
		// "t". Neither gives the local name with the local user's stored key.
		if (!StringUtils.isEmpty(remoteUserName) && StringUtils.isEmpty(remoteAccessToken)) {
			throw new BadRequestException(
					"Illegal configuration: If remote user name is supplied explicitly, access token must be supplied as well.");
		}

		if (StringUtils.isEmpty(remoteUserName)) {
			String localUserName = getUser().getUsername();
			remoteUserName = localUserName;
		}

		if (StringUtils.isEmpty(remoteAccessToken)) {
			AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
			// The key is looked up by the local username. That matches remoteUserName, because
			// this branch is reached only when remoteUserName was empty and was replaced by the
			// local name above.
			String localAccessToken = accessKeyIndex.getValue(getUser().getUsername());
			// A missing local key fails with 400, so the returned credentials never hold an empty
			// user name or token.
			if (StringUtils.isEmpty(localAccessToken)) {
				throw new BadRequestException(
						"No remote access token given, and could not read local access token. Does user \""
								+ remoteUserName + "\" have one?");
			}
			remoteAccessToken = localAccessToken;
		}
		// The URL is passed through as given; it is validated only in requestRemoteComparison,
		// through ensureCredentialsAreValid.
		return new InstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken);
	}

	/**
	 * Creates corresponding remote snapshot and schedules comparison request.
	 */
	private void requestRemoteComparison(String localSnapshotId, InstanceComparisonSnapshotCreationOptions options,
			InstanceCredentials remoteInstanceCredentials) throws BadRequestException {

		// Checks the protocol and connectivity before anything is sent or stored. An unreachable
		// or unauthorized remote therefore fails with 400 before a comparison exists.
		ensureCredentialsAreValid(remoteInstanceCredentials);

		// Request remote snapshot.
		List<NameValuePair> params = new ArrayList<>();
		// Forwards the cut-off actually used locally, e.g. a defaulted 1700000000000, so both
		// snapshots stop at the same moment even though the remote request is sent later.
		params.add(new BasicNameValuePair("end-timestamp", "" + options.getEndTimestamp()));
		// Null patterns are left out of the form rather than sent empty.
		// schedule-remote-comparison is never sent, so the remote's createSnapshot does not start
		// a comparison back towards this instance.
		Optional.ofNullable(options.getProjectInclusionPattern())
				.ifPresent(option -> params.add(new BasicNameValuePair("project-inclusion-pattern", option)));
		Optional.ofNullable(options.getProjectExclusionPattern())
				.ifPresent(option -> params.add(new BasicNameValuePair("project-exclusion-pattern", option)));
		String remoteSnapshotId;
		try {
			// For a remote reported as legacy, no remote snapshot is requested. The comparison
			// gets a generated ID of "legacy-" plus a random UUID, and the method returns early.
			if (InstanceComparisonComputationTrigger.isLegacyInstance(remoteInstanceCredentials)) {
				createComparison(localSnapshotId, "legacy-" + UUID.randomUUID().toString(), remoteInstanceCredentials);
				return;
			}
			// Posts the form to the remote's instance-comparison/snapshots endpoint, which is this
			// same service's createSnapshot, and expects the new snapshot ID back.
			remoteSnapshotId = postSnapshotCreationRequest(params, remoteInstanceCredentials.toServerDetails());
			// An empty or null reply is treated as a failed snapshot request.
			if (StringUtils.isEmpty(remoteSnapshotId)) {
				throw new BadRequestException("Error during request of remote snapshot creation");
			}

			// The remote ID here is the complete one returned by the remote, not a prefix.
			createComparison(localSnapshotId, remoteSnapshotId, remoteInstanceCredentials);
		} catch (ServiceCallException | SolmeRioException e) {
			// Service-call and platform exceptions from the steps above are rethrown as 400, with
			// the original exception attached as the cause.
			throw new BadRequestException("Error during request of remote snapshot creation", e);
		}
	}

	/**
	 * Ensures the URL has a valid protocol specified and tries to connect to the remote Melnevo instance using the
	 * provided credentials.
	 */
	private static void ensureCredentialsAreValid(InstanceCredentials remoteInstanceCredentials) {
		String melnevoUrl = remoteInstanceCredentials.getMelnevoUrl();
		if (!melnevoUrl.startsWith("http")) {
			throw new BadRequestException("Remote Melnevo URL " + melnevoUrl + " doesn't have a valid protocol");
		}

		try {
			// The probe's result is discarded; only whether the call succeeds matters.
			tryConnect(remoteInstanceCredentials.toServerDetails());
		} catch (ServiceCallException e) {
			// 401 and 403 are reported as bad credentials. Any other status or failure is reported
			// as the remote being unreachable.
			if (e.getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()
					|| e.getStatusCode() == Response.Status.FORBIDDEN.getStatusCode()) {
				throw new BadRequestException(
						"Invalid credentials provided for Melnevo instance under URL " + melnevoUrl, e);
			}
			throw new BadRequestException("Remote Melnevo instance not reachable under URL " + melnevoUrl, e);
		}
	}

	private static String postSnapshotCreationRequest(List<NameValuePair> params, ServerDetails serverDetails)
			throws ServiceCallException {
		// Sends params as URL-encoded form data, the format createSnapshot consumes, and reads the
		// JSON response body as a single String.
		return HttpRequest.with(serverDetails,
				HttpRequest.post(ISerializationFormat.toUrlEncodedFormData(), params,
						IDeserializationFormat.fromJson(String.class),
						ServiceClientUris.getGlobal("instance-comparison/snapshots", serverDetails)));
	}

	private static void tryConnect(ServerDetails serverDetails) throws ServiceCallException {
		// Requests the legacy global "projects" listing, parsed as an XML string array. A call
		// made with the given credentials is what lets ensureCredentialsAreValid tell 401/403
		// apart from other failures.
		HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromXml(String[].class),
						ServiceClientUris.Legacy.getGlobal("projects", serverDetails)));
	}

	/**
	 * Writes the given {@link InstanceComparisonSnapshotCreation} to the global
	 * {@link InstanceComparisonSnapshotCreationIndex}.
	 */
	private void writeSnapshot(String id, InstanceComparisonSnapshotCreation snapshot) throws StorageException {
		// Even a single write takes the lock, so it cannot interleave with the read-modify-write
		// cycles in addComparisonComputationIdToSnapshot and deleteComparison.
		withSnapshotLock(() -> openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class, null).setValue(id,
				snapshot));
	}

	/**
	 * Writes the given {@link InstanceComparisonComputation} to the global {@link InstanceComparisonComputationIndex}.
	 */
	private void writeComparison(String id, InstanceComparisonComputation comparison) throws StorageException {
		// Written without the snapshot lock.
		openGlobalIndex(InstanceComparisonComputationIndex.class, null).setValue(id, comparison);
	}

	/**
	 * Schedules an {@link InstanceComparisonSnapshotCreationTrigger} for the given ID.
	 */
	private void scheduleInstanceComparisonSnapshotCreationTrigger(String snapshotId) throws StorageException {
		// The job descriptor carries the snapshot ID as its argument, together with a description
		// naming the request.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(),
				new JobDescriptor("##maintenance##",
						InstanceComparisonSnapshotCreationTrigger.class, null, snapshotId,
						"Scheduled due to snapshot creation request '" + snapshotId + "'."));
	}

	/**
	 * Schedules an {@link InstanceComparisonComputationTrigger} for the given ID.
	 */
	private void scheduleInstanceComparisonComputationTrigger(String comparisonId) throws StorageException {
		// The job descriptor carries the comparison ID as its argument, together with a
		// description naming the request.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(),
				new JobDescriptor("##maintenance##",
						InstanceComparisonComputationTrigger.class, null, comparisonId,
						"Scheduled due to instance comparison request '" + comparisonId + "'."));
	}

	/**
	 * Adds the given comparison computation ID to an existing {@link InstanceComparisonSnapshotCreation}.
	 */
	private void addComparisonComputationIdToSnapshot(String localSnapshotId, String comparisonId)
			throws StorageException {
		withSnapshotLock(() -> {
			InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(
					InstanceComparisonSnapshotCreationIndex.class, null);
			// The snapshot is read, modified and written back inside the lock. Without it, two
			// comparisons linked at once could each write a list missing the other's ID.
			InstanceComparisonSnapshotCreation snapshot = snapshotIndex.getValue(localSnapshotId);
			if (snapshot == null) {
				// A missing snapshot aborts createComparison before the trigger is scheduled.
				throw new StorageException("Did not find local snapshot for given ID " + localSnapshotId, null);
			}
			snapshot.addAssociatedComparisonComputationId(comparisonId);
			// The change is made on the loaded object and then stored again under the same key.
			snapshotIndex.setValue(localSnapshotId, snapshot);
		});
	}

	/**
	 * Obtains a lock and makes sure it is released after the given operation is complete.
	 */
	private void withSnapshotLock(RunnableWithException<StorageException> criticalSection) throws StorageException {
		// The lock comes from the service's lock provider under a fixed name, so every caller of
		// withSnapshotLock shares the same lock.
		Lock lock = getServiceInfo().getLockProvider().obtainLock("instance-comparison-snapshot-creation");
		lock.lock();
		try {
			criticalSection.run();
		} finally {
			// Released in finally, so a StorageException thrown by the critical section still
			// frees the lock.
			lock.unlock();
		}
	}

	/**
	 * Only keeps comparisons created by the current user. Furthermore, sorts the comparisons according to the
	 * creation date (most recent first).
	 */
	private List<InstanceComparisonComputation> filterAndSortComparisons(
			List<InstanceComparisonComputation> comparisons) {
		// Each comparison's stored username is compared by exact equals. Survivors are ordered
		// newest first by createdOn, e.g. 50, 90, 70 becomes 90, 70, 50.
		String username = getUser().getUsername();
		List<InstanceComparisonComputation> comparisonsOfThisUser = CollectionUtils
				.filter(comparisons, x -> x.getOptions().getUsername().equals(username));

		// Sort by creation date.
		return CollectionUtils.sort(comparisonsOfThisUser,
				Comparator.comparingLong(InstanceComparisonComputation::getCreatedOn).reversed());
	}
}
