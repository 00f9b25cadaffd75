/*
 * Runs one comparison job: it loads the comparison by id, checks its local snapshot, and polls the
 * remote instance over HTTP until that snapshot is ready. It then computes the differences and
 * stores the result. execute drives fetchRemoteSnapshot and compare, and every failure on that
 * path becomes a FAILURE status with a message instead of escaping. The result is written back
 * only if the comparison still exists. isLegacyInstance is a separate probe of the same remote ids
 * endpoint.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputation.ProjectDifference;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;

/**
 * Computes the comparison whose id is the argument of the job: fetches the remote snapshot through the REST API of
 * the remote instance (waiting while it is still being created) and records each project that exists on one side
 * only and each project property whose values differ.
 */
public class InstanceComparisonComputationTrigger extends ProjectTriggerBase {

	/** How long to wait for the remote snapshot, in milliseconds. */
	private static final long REMOTE_SNAPSHOT_TIMEOUT = 60_000;

	/** The prefix of the remote snapshot ids of legacy instances, which have no snapshots. */
	private static final String LEGACY_PREFIX = "legacy-";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The job argument is the comparison id, used both to read and to write the index.
		String id = job.getArgument();
		InstanceComparisonComputationIndex index = indexLayer.openGlobalIndex(InstanceComparisonComputationIndex.class);
		InstanceComparisonComputation comparison = index.getValue(id);
		// A missing comparison is only logged, since there is nothing to mark as failed.
		if (comparison == null) {
			getLogger().error("There is no comparison " + id + ".");
			return;
		}
		InstanceComparisonComputationOptions options = comparison.getOptions();
		try {
			InstanceComparisonSnapshotCreation local = indexLayer
					.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class).getValue(options.getLocalSnapshotId());
			// Only a finished local snapshot is compared. One still IN_PROGRESS fails the
			// comparison instead of being waited for, unlike the remote snapshot.
			if (local == null || local.getStatus() != EInstanceComparisonStatus.SUCCESS) {
				throw new StorageException("The local snapshot " + options.getLocalSnapshotId() + " is missing or failed.");
			}
			// This is rejected before any request is sent, since such an id names no snapshot on
			// the remote side.
			if (options.getRemoteSnapshotId() != null && options.getRemoteSnapshotId().startsWith(LEGACY_PREFIX)) {
				throw new StorageException("The remote instance offers no snapshots to compare with.");
			}
			InstanceComparisonSnapshotCreation remote = fetchRemoteSnapshot(options);
			// compare returns its list before anything is appended, so if fetching or comparing
			// throws, the comparison's list stays as it was.
			comparison.getDifferences().addAll(compare(local.getProjectProperties(), remote.getProjectProperties()));
			comparison.setStatus(EInstanceComparisonStatus.SUCCESS, null);
		} catch (StorageException | ServiceCallException | RuntimeException e) {
			comparison.setStatus(EInstanceComparisonStatus.FAILURE, e.getMessage());
			getLogger().error("Instance comparison " + id + " failed: " + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the throwing sleep cleared, so the calling thread
			// still sees the interrupt.
			Thread.currentThread().interrupt();
			comparison.setStatus(EInstanceComparisonStatus.FAILURE, "Interrupted.");
		}
		// The comparison is read again so that one deleted while this job ran is not written back.
		// Any other change made meanwhile is overwritten by this in-memory copy.
		if (index.getValue(id) != null) {
			index.setValue(id, comparison);
		}
	}

	/** Returns the remote snapshot once it is created; throws if it fails or takes too long. */
	private static InstanceComparisonSnapshotCreation fetchRemoteSnapshot(InstanceComparisonComputationOptions options)
			throws ServiceCallException, StorageException, InterruptedException {
		ServerDetails server = options.getRemoteInstance().toServerDetails();
		String remoteId = options.getRemoteSnapshotId();
		// With no remote id, the remote's list of snapshot ids is fetched and must hold exactly
		// one; zero, or two or more, fails with the count in the message.
		if (remoteId == null || remoteId.isEmpty()) {
			List<String> ids = List.of(HttpRequest.with(server, HttpRequest
					.get(IDeserializationFormat.fromJson(String[].class), ServiceClientUris.getGlobal(
							"instance-comparison/snapshots/ids", server))));
			if (ids.size() != 1) {
				throw new StorageException("The remote instance has " + ids.size()
						+ " snapshots; the remote snapshot id must name one.");
			}
			remoteId = ids.get(0);
		}
		// The deadline is 60 s from now; with the 500 ms pause below, that allows about 120 polls.
		long end = System.currentTimeMillis() + REMOTE_SNAPSHOT_TIMEOUT;
		while (true) {
			InstanceComparisonSnapshotCreation remote = HttpRequest.with(server,
					HttpRequest.get(IDeserializationFormat.fromJson(InstanceComparisonSnapshotCreation.class),
							ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteId, server)));
			if (remote.getStatus() == EInstanceComparisonStatus.SUCCESS) {
				return remote;
			}
			// The deadline is checked only after a request, so one poll may finish past it. On a
			// timeout the message shows the remote's last status, IN_PROGRESS.
			if (remote.getStatus() == EInstanceComparisonStatus.FAILURE || System.currentTimeMillis() > end) {
				throw new StorageException("The remote snapshot " + remoteId + " is " + remote.getStatus() + ": "
						+ remote.getErrorMessage());
			}
			// An interrupted sleep throws InterruptedException, which execute turns into FAILURE.
			Thread.sleep(500);
		}
	}

	/** Returns the differences of the project properties of the local and the remote snapshot. */
	static List<ProjectDifference> compare(Map<String, Map<String, String>> local,
			Map<String, Map<String, String>> remote) {
		List<ProjectDifference> differences = new ArrayList<>();
		// The union of both project id sets goes into a TreeSet, so differences come out sorted by
		// project and, within a project, by property.
		TreeSet<String> projects = new TreeSet<>(local.keySet());
		projects.addAll(remote.keySet());
		for (String project : projects) {
			Map<String, String> localProperties = local.get(project);
			Map<String, String> remoteProperties = remote.get(project);
			// A project on one side only yields a single record, and its properties are not
			// compared.
			if (localProperties == null || remoteProperties == null) {
				differences.add(new ProjectDifference(project, null, localProperties == null ? null : "exists",
						remoteProperties == null ? null : "exists"));
				continue;
			}
			TreeSet<String> properties = new TreeSet<>(localProperties.keySet());
			properties.addAll(remoteProperties.keySet());
			for (String property : properties) {
				// A missing property reads as null, and Objects.equals treats two nulls as equal.
				// For example, local {a=1} against remote {a=2, b=3} gives (a, 1, 2) and (b, null,
				// 3).
				if (!Objects.equals(localProperties.get(property), remoteProperties.get(property))) {
					differences.add(new ProjectDifference(project, property, localProperties.get(property),
							remoteProperties.get(property)));
				}
			}
		}
		return differences;
	}

	/**
	 * Returns whether the remote instance is a legacy one, which offers no instance comparison: its REST API does
	 * not know the snapshots (404). Throws if the instance cannot be asked.
	 */
	public static boolean isLegacyInstance(InstanceCredentials remoteInstanceCredentials) throws ServiceCallException {
		ServerDetails server = remoteInstanceCredentials.toServerDetails();
		try {
			// The reply body is ignored; only whether the call succeeds matters.
			HttpRequest.with(server, HttpRequest.get(IDeserializationFormat.fromJson(String[].class),
					ServiceClientUris.getGlobal("instance-comparison/snapshots/ids", server)));
			return false;
		} catch (ServiceCallException e) {
			// Only 404 marks a legacy instance. Any other failure, e.g. an unreachable host, is
			// rethrown so it is not mistaken for one.
			if (e.getStatusCode() == 404) {
				return true;
			}
			throw e;
		}
	}
}
