/*
 * Models what a report covers as a JSON-mapped value with no setters, so only Jackson fills its
 * fields. Missing time bounds default to a TimestampWithType with no type and timestamp 0, the
 * start of 1970. A missing default project or threshold profile name stays null, and unknown
 * properties are ignored.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.io.Serializable;

/** What a quality report covers: its default project, the time span from baseline to end, the threshold profile. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportProfile implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The project (with branch and path) that slides show unless they name another one. */
	@JsonProperty("defaultProjectSetting")
	private ProjectBranchPath defaultProjectSetting;

	/** The start of the time span. */
	@JsonProperty("baselineWithType")
	private TimestampWithType baselineWithType = new TimestampWithType(null, 0);

	/** The end of the time span. */
	@JsonProperty("endWithType")
	private TimestampWithType endWithType = new TimestampWithType(null, 0);

	/** The name of the metric threshold profile that assesses metrics. */
	@JsonProperty("thresholdProfileName")
	private String thresholdProfileName;

	/** @see #defaultProjectSetting */
	public ProjectBranchPath getDefaultProjectSetting() {
		return defaultProjectSetting;
	}

	/** @see #baselineWithType */
	public TimestampWithType getBaselineWithType() {
		return baselineWithType;
	}

	/** @see #endWithType */
	public TimestampWithType getEndWithType() {
		return endWithType;
	}

	/** @see #thresholdProfileName */
	public String getThresholdProfileName() {
		return thresholdProfileName;
	}

	/** A point in time together with how it was chosen (e.g. as a date or a baseline), as the client gives it. */
	public static class TimestampWithType implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** How the time was chosen. */
		@JsonProperty("type")
		private final String type;

		/** The time in milliseconds since 1970. */
		@JsonProperty("timestamp")
		private final long timestamp;

		/** Constructor. */
		@JsonCreator
		public TimestampWithType(@JsonProperty("type") String type, @JsonProperty("timestamp") long timestamp) {
			// Both values are kept as given: the type is not checked, and nothing here orders the
			// baseline before the end.
			this.type = type;
			this.timestamp = timestamp;
		}

		/** @see #timestamp */
		public long getTimestamp() {
			// A profile read without this bound returns 0 here.
			return timestamp;
		}
	}
}
