package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Provide details about the hit area in the issue view */
@ExportToTypeScript
public class IssueResultInfo implements IResultInfo {
	/** The issue reference */
	@JsonProperty("issue")
	private final MelnevoIssue issue;

	/** Constructor */
	public IssueResultInfo(MelnevoIssue issue) {
		// The issue is stored by reference and serialized under issue.
		this.issue = issue;
	}

	/** Getter */
	public MelnevoIssue getIssue() {
		return issue;
	}
}
