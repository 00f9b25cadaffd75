/*
 * Builds semicolon-separated CSV text of every tracked finding in the project's findings-by-id
 * index, read at the commit given by query parameter "t". Each finding is first enriched with diff
 * information by the base class. It is then written as one row whose ten columns follow the header
 * order, with birth and death causes derived from that diff information.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A debug service that lists all findings including their birth and death. Should only
 * be used for debugging and finding interesting examples of findings.
 */
@ServiceType(EServiceType.DEBUG)
@Path("api/projects/{project}/findings/debug-list.csv")
public class DebugDetailedFindingsListService extends FindingsIntroductionRemovalServiceBase {

	private static final String SEPARATOR = ";";
	/**
	 * The header order must match the append order in appendFinding, or the columns would carry
	 * the wrong labels.
	 */
	private static final String[] HEADERS = { "id", "partition", "category", "group", "birth", "birth cause", "death",
			"death cause", "location", "message" };

	@GET
	@Produces("text/csv")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Findings list", description = "Returns a CSV for all findings in a project. This is potentially very slow and should only be used for testing/debugging purposes. One application is to find interesting findings for demos and case studies.", tags = "Findings")
	public String getAsCsv(@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		StringBuilder builder = new StringBuilder();
		// The header row is written first, joined by the separator and ended with a newline.
		builder.append(StringUtils.concat(HEADERS, SEPARATOR)).append("\n");

		// The commit parameter selects the history option, so findings are read as the index stood
		// at that commit.
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class,
				determineHistoryOption(commit));
		for (TrackedFinding finding : index.getAllEntries().extractSecondList()) {
			appendFinding(createFindingWithDiffInfo(finding), builder);
		}

		return builder.toString();
	}

	/**
	 * Writes one row of ten values with nine separators between them, ended by a newline; a null
	 * object value is appended as the text "null".
	 */
	private static void appendFinding(TrackedFindingWithDiffInfo finding, StringBuilder builder) {

		builder.append(finding.getId());
		builder.append(SEPARATOR);
		builder.append(finding.getFindingIndexPartition());
		builder.append(SEPARATOR);
		builder.append(finding.getCategoryName());
		builder.append(SEPARATOR);
		builder.append(finding.getGroupName());
		builder.append(SEPARATOR);
		builder.append(finding.getBirthCommit());
		builder.append(SEPARATOR);
		builder.append(getBirthCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getDeathCommit());
		builder.append(SEPARATOR);
		builder.append(getDeathCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getLocationString());
		builder.append(SEPARATOR);
		builder.append(finding.getMessage());
		builder.append("\n");
	}

	private static String getBirthCause(TrackedFindingWithDiffInfo finding) {
		// The other-change check comes first; only when it fails does a missing creation diff mean
		// the finding appeared together with its file.
		if (finding.isCreatedByOtherChange()) {
			return "change in other file";
		} else if (finding.getCreationDiff() == null) {
			return "created with file";
		} else {
			return "change in affected file";
		}
	}

	private static String getDeathCause(TrackedFindingWithDiffInfo finding) {
		// Liveness is checked first, so a live finding reads "still alive" whatever its removal
		// fields hold; otherwise the order mirrors getBirthCause.
		if (finding.isAlive()) {
			return "still alive";
		} else if (finding.isRemovedByOtherChange()) {
			return "change in other file";
		} else if (finding.getRemovalDiff() == null) {
			return "deleted with file";
		} else {
			return "change to affected file";
		}
	}
}
