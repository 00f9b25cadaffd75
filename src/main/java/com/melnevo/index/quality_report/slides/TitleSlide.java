/*
 * Builds the opening slide of a report from the report's name, its profile and the project name.
 * Unlike the other slides shown, it fills its render data when it is constructed, taking the time
 * span from the profile's baseline and end. Jackson rebuilds it through a private constructor that
 * takes only the parameters.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportProfile;

import java.io.Serializable;

/** The first slide of a report: its name, project and time span. */
public class TitleSlide extends ReportSlideBase<SlideParametersBase, TitleSlide.TitleSlideResult> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor for JSON. */
	@JsonCreator
	private TitleSlide(@JsonProperty("slideParameters") SlideParametersBase slideParameters) {
		// Jackson passes the "slideParameters" property here; the render data is then filled from
		// its annotated field in the base class.
		super(slideParameters);
	}

	/** Constructor of the title slide of the report with the name and profile; the project is named by name. */
	public TitleSlide(String reportName, ReportProfile reportProfile, String projectName) {
		super(new SlideParametersBase());
		slideParameters.slideTitle = reportName;
		// The profile's default project setting becomes the slide's path. So
		// overwriteDefaultProjectBranchPath later moves the slide along when that default changes.
		slideParameters.projectBranchPath = reportProfile.getDefaultProjectSetting();
		// The render data is set here rather than later, with the start taken from the baseline
		// timestamp and the end from the end timestamp; the report name serves as both the slide
		// title and the rendered title.
		renderData = new TitleSlideResult(reportName, projectName,
				reportProfile.getBaselineWithType().getTimestamp(), reportProfile.getEndWithType().getTimestamp());
	}

	/** The data a title slide is rendered with. */
	public static class TitleSlideResult implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The title. */
		@JsonProperty("title")
		private final String title;

		/** The name of the project. */
		@JsonProperty("projectName")
		private final String projectName;

		/** The start of the reported time span. */
		@JsonProperty("startTimestamp")
		private final long startTimestamp;

		/** The end of the reported time span. */
		@JsonProperty("endTimestamp")
		private final long endTimestamp;

		/** Constructor. */
		@JsonCreator
		public TitleSlideResult(@JsonProperty("title") String title, @JsonProperty("projectName") String projectName,
				@JsonProperty("startTimestamp") long startTimestamp,
				@JsonProperty("endTimestamp") long endTimestamp) {
			this.title = title;
			this.projectName = projectName;
			this.startTimestamp = startTimestamp;
			this.endTimestamp = endTimestamp;
		}
	}
}
