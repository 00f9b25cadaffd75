/*
 * Carries one uploaded report, unparsed, with its format and an optional path prefix, as a JSON
 * import info typed "report". The nested Builder fixes the format and prefix once. It turns each
 * added report string into its own info object, so an upload of several reports becomes a list of
 * infos that all share one format and prefix.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/** An uploaded report in one of the report formats, kept as uploaded until the analysis parses it. */
@JsonTypeName("report")
public class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<String> {

	/** The prefix of the report's paths, or null. */
	@JsonProperty("pathPrefix")
	private final String pathPrefix;

	/** The format. */
	@JsonProperty("format")
	private final EReportFormat format;

	/** The report. */
	@JsonProperty("report")
	private final String report;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoReport(@JsonProperty("pathPrefix") String pathPrefix,
			@JsonProperty("format") EReportFormat format, @JsonProperty("report") String report) {
		this.pathPrefix = pathPrefix;
		this.format = format;
		this.report = report;
	}

	/** Returns the {@link #pathPrefix}. */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** Returns the {@link #format}. */
	public EReportFormat getFormat() {
		return format;
	}

	/** Returns the {@link #report}. */
	public String getReport() {
		return report;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Both format and report are dereferenced, so neither may be null. Example: a format whose
		// readable name is R, with a report of 1200 characters, gives "R report of 1200
		// characters".
		return format.getReadableName() + " report of " + report.length() + " characters";
	}

	/** Collects the reports of one upload, all of the same format and path prefix. */
	public static class Builder {

		/** The prefix of the reports' paths, or null. */
		private final String pathPrefix;

		/** The format. */
		private final EReportFormat format;

		/** The infos of the reports added so far. */
		private final List<ExternalAnalysisImportInfoReport> infos = new ArrayList<>();

		/** Constructor. */
		public Builder(String pathPrefix, EReportFormat format) {
			// Every info the builder creates uses these two values, so they cannot differ within
			// one list.
			this.pathPrefix = pathPrefix;
			this.format = format;
		}

		/** Adds a report. */
		public Builder addReport(String report) {
			// Each call creates a new info, so adding the same string twice yields two entries.
			infos.add(new ExternalAnalysisImportInfoReport(pathPrefix, format, report));
			return this;
		}

		/** Returns the infos of the added reports. */
		public List<ExternalAnalysisImportInfoReport> build() {
			// The builder's own list is returned, so a later addReport call still changes a list
			// that was already returned.
			return infos;
		}
	}
}
