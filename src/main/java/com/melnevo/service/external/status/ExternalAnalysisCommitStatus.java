/*
 * Pairs an upload's short status with the commit it belongs to as a JSON message, where the commit
 * appears under the key "commit".
 */
package com.melnevo.service.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Message to show what status an upload has.
 */
@ExportToTypeScript
public class ExternalAnalysisCommitStatus extends ExternalAnalysisShortStatusInfo {

	private static final long serialVersionUID = 1L;

	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Constructor */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, ExternalAnalysisShortStatusInfo status) {
		// Both arguments must be non-null, because their getters are called directly; the four
		// status fields are copied into the superclass.
		super(status.hasErrors(), status.getMessage(), status.getLatestStatus(), status.isUpload());

		// A fresh descriptor is built from only the branch and timestamp of the given commit.
		this.commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
	}
}
