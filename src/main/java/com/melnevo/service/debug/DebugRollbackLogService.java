/*
 * Exports every entry of a project's rollback log index as semicolon-separated text: one header
 * row, then one row per entry. All rows go into a single StringBuilder. appendHeader and
 * appendEntry write columns in the same order, so they must change together. Both generate the
 * per-state columns from the same enum values, which keeps header and rows aligned.
 */
package com.melnevo.service.debug;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Date;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.run.RollbackLogIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Endpoint that exports the rollback log index as CSV.
 */
@Path("api/projects/{project}/debug/rollback-log.csv")
public class DebugRollbackLogService extends ApiBase {

	/**
	 * Shared column separator for the header and every row.
	 */
	private static final String SEPARATOR = ";";

	@GET
	@Operation(
			summary = "Get rollback log as CSV",
			description = "Returns rollback information as a CSV file.",
			tags = "Debugging"
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getRollbackLogAsCsv() throws StorageException {
		StringBuilder builder = new StringBuilder();
		appendHeader(builder);
		RollbackLogIndex index = openProjectIndex(RollbackLogIndex.class, null);
		for (RollbackLogIndex.RollbackLogEntry entry : index.getAllEntries()) {
			appendEntry(builder, entry);
		}
		return builder.toString();
	}

	private static void appendHeader(StringBuilder builder) {
		builder.append("timestamp of execution");
		builder.append(SEPARATOR).append("formatted timestamp of execution");
		builder.append(SEPARATOR).append("execution time of rollback (sec)");
		builder.append(SEPARATOR).append("minimal rollback timestamp");
		builder.append(SEPARATOR).append("formatted minimal rollback timestamp");
		builder.append(SEPARATOR).append("precommit rollback");
		// There is one column per enum constant, in declaration order. appendEntry walks the same
		// values() array, so each count lands under its own header.
		for (ECommitTreeNodeState state : ECommitTreeNodeState.values()) {
			builder.append(SEPARATOR).append("Rolled back commits in state ").append(state);
		}
		builder.append(SEPARATOR).append("affected branch count");
		builder.append(SEPARATOR).append("affected branches");
		builder.append("\n");
	}

	private static void appendEntry(StringBuilder builder, RollbackLogIndex.RollbackLogEntry entry) {
		// The raw millisecond timestamp comes first. The same instant follows as a Date, whose
		// toString formats it in the JVM's default time zone.
		builder.append(entry.getTimestamp());
		builder.append(SEPARATOR).append(new Date(entry.getTimestamp()));
		builder.append(SEPARATOR).append(entry.getExecutionTimeSeconds());
		builder.append(SEPARATOR).append(entry.getMinimalTimestamp());
		builder.append(SEPARATOR).append(new Date(entry.getMinimalTimestamp()));
		builder.append(SEPARATOR).append(entry.isPrecommitRollback());
		for (ECommitTreeNodeState state : ECommitTreeNodeState.values()) {
			// The number of commits rolled back in this state, read from the entry's per-state
			// counter.
			builder.append(SEPARATOR).append(entry.getRolledBackStateCount().getValue(state));
		}
		builder.append(SEPARATOR).append(entry.getAffectedBranchCount());
		// The header has a single "affected branches" column, but each branch is appended as a
		// field of its own. Two branches therefore add two trailing fields, and none adds nothing
		// after the count.
		entry.getAffectedBranches().forEach(branch -> builder.append(SEPARATOR).append(branch));
		builder.append("\n");
	}

}
