/*
 * Defines a report slide that shows a single finding, with a parameters type that the user sets
 * and a result type that holds the data the slide is drawn with; the base class is typed on both.
 * The constructor starts every slide with fresh parameters, with no finding chosen and an empty
 * code range. The result type is immutable and filled only through its JSON creator, and it
 * carries the chosen code range back next to the finding, its log entry and its commit.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A slide that shows one finding: its message, its code and the commit that introduced or removed it. */
public class FindingDetailSlide extends
		ReportSlideBase<FindingDetailSlide.FindingDetailSlideParameters, FindingDetailSlide.FindingDetailSlideResult> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor of a slide with default settings. */
	public FindingDetailSlide() {
		// Each slide gets its own parameters object, so changing one slide's parameters does not
		// change another's.
		super(new FindingDetailSlideParameters());
	}

	/** The parameters of a finding detail slide. */
	public static class FindingDetailSlideParameters extends SlideParametersBase {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The id of the finding, or null if none is chosen yet. */
		@JsonProperty("findingId")
		private String findingId;

		/** The range of the code to show. */
		@JsonProperty("codeRange")
		private CodeRange codeRange = new CodeRange("", "");

		/** @see #findingId */
		public String getFindingId() {
			return findingId;
		}

		/** @see #codeRange */
		public CodeRange getCodeRange() {
			// A new slide starts with CodeRange("", ""), so it shows the finding's own lines; only
			// JSON can replace this range.
			return codeRange;
		}
	}

	/** The lines of the code to show, as the user entered them; empty for the finding's own lines. */
	public static class CodeRange implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The first line. */
		@JsonProperty("start")
		private final String start;

		/** The last line. */
		@JsonProperty("end")
		private final String end;

		/** Constructor. */
		@JsonCreator
		public CodeRange(@JsonProperty("start") String start, @JsonProperty("end") String end) {
			// The texts are kept unparsed, so a non-number such as "x" is stored as given.
			this.start = start;
			this.end = end;
		}
	}

	/** The data a finding detail slide is rendered with. */
	public static class FindingDetailSlideResult implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The finding's message, empty if there is no such finding. */
		@JsonProperty("message")
		private final String message;

		/** The finding with its code, or null. */
		@JsonProperty("finding")
		private final SelfContainedFinding finding;

		/** The log entry of the commit that introduced or removed the finding, or null. */
		@JsonProperty("logEntry")
		private final WrappedLogEntry logEntry;

		/** The commit the finding was read at. */
		@JsonProperty("commit")
		private final CommitDescriptor commit;

		/** The range of the code to show. */
		@JsonProperty("codeRange")
		private final CodeRange codeRange;

		/** Constructor. */
		@JsonCreator
		public FindingDetailSlideResult(@JsonProperty("message") String message,
				@JsonProperty("finding") SelfContainedFinding finding, @JsonProperty("logEntry") WrappedLogEntry logEntry,
				@JsonProperty("commit") CommitDescriptor commit, @JsonProperty("codeRange") CodeRange codeRange) {
			this.message = message;
			this.finding = finding;
			this.logEntry = logEntry;
			this.commit = commit;
			this.codeRange = codeRange;
		}
	}
}
