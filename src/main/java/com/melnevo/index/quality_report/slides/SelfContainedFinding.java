/*
 * Copies a tracked finding into a plain serializable value for a slide. The copy holds the
 * finding's id, group, category, message, assessment, file, lines, birth and death commits, and
 * the formatted code of its file. It is built only through the static factory, which fills the
 * fields one by one. Jackson then reads the annotated private fields to store it with the report.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** A finding together with the formatted code of its file, so that a slide can show it without further reads. */
public class SelfContainedFinding implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The finding's id. */
	@JsonProperty("id")
	private String id;

	/** The finding's group. */
	@JsonProperty("groupName")
	private String groupName;

	/** The finding's category. */
	@JsonProperty("categoryName")
	private String categoryName;

	/** The finding's message. */
	@JsonProperty("message")
	private String message;

	/** The finding's assessment. */
	@JsonProperty("assessment")
	private ETrafficLightColor assessment;

	/** The uniform path of the finding's file. */
	@JsonProperty("uniformPath")
	private String uniformPath;

	/** The first line of the finding, counted from 1, or -1 if it marks the whole file. */
	@JsonProperty("startLine")
	private int startLine = -1;

	/** The last line of the finding, counted from 1, or -1 if it marks the whole file. */
	@JsonProperty("endLine")
	private int endLine = -1;

	/** The commit that introduced the finding. */
	@JsonProperty("birthCommit")
	private CommitDescriptor birthCommit;

	/** The commit that removed the finding, or null if it is alive. */
	@JsonProperty("deathCommit")
	private CommitDescriptor deathCommit;

	/** The formatted code of the finding's file, or null if the file is not in the content. */
	@JsonProperty("formattedContent")
	private FormattedTokenElementInfo formattedContent;

	/** Returns the finding with the formatted code of its file. */
	public static SelfContainedFinding from(TrackedFinding finding, FormattedTokenElementInfo formattedContent) {
		// Starts from a fresh object, so startLine and endLine hold their default of -1 until a
		// text region sets them.
		SelfContainedFinding result = new SelfContainedFinding();
		result.id = finding.getId();
		result.groupName = finding.getGroupName();
		result.categoryName = finding.getCategoryName();
		result.message = finding.getMessage();
		result.assessment = finding.getAssessment();
		// The uniform path is taken from every kind of location; only the lines depend on the
		// location's type.
		result.uniformPath = finding.getLocation().getUniformPath();
		// Only a text region location carries lines. For any other location, both lines stay at
		// -1, which the fields define as marking the whole file.
		if (finding.getLocation() instanceof TextRegionLocation) {
			TextRegionLocation region = (TextRegionLocation) finding.getLocation();
			result.startLine = region.getRawStartLine();
			result.endLine = region.getRawEndLine();
		}
		result.birthCommit = finding.getBirthCommit();
		result.deathCommit = finding.getDeathCommit();
		// The content is stored as given and may be null.
		result.formattedContent = formattedContent;
		return result;
	}
}
