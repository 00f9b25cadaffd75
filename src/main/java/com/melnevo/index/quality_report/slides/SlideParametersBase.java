/*
 * Holds the settings shared by every slide's parameters: title, comments, draft flag and shown
 * project path. Subclasses add their own fields. ReportSlideBase changes the draft flag and the
 * path directly through the protected fields.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** The parameters a slide is rendered from: its title, comments, whether it is a draft, and its project if any. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlideParametersBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The title. */
	@JsonProperty("slideTitle")
	protected String slideTitle = "";

	/** The comments shown beside the slide's content. */
	@JsonProperty("comments")
	protected String comments = "";

	/** Whether the slide is a draft that is still to be checked. */
	@JsonProperty("isDraft")
	protected boolean isDraft;

	/** The project, branch and path the slide shows, or null if it shows none. */
	@JsonProperty("projectBranchPath")
	protected ProjectBranchPath projectBranchPath;

	/** @see #slideTitle */
	public String getSlideTitle() {
		// The title and the comments start as "", not null, for parameters built in code.
		return slideTitle;
	}

	/** @see #comments */
	public String getComments() {
		return comments;
	}

	/** @see #isDraft */
	public boolean slideIsDraft() {
		return isDraft;
	}

	/** @see #projectBranchPath */
	public ProjectBranchPath getProjectBranchPath() {
		// Null when the slide shows no project; ReportSlideBase.overwriteDefaultProjectBranchPath
		// replaces this value when it equals the report's old default.
		return projectBranchPath;
	}
}
