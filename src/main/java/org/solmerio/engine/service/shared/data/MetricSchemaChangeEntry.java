/*
 * Describes one external metric as Jackson builds it through the @JsonCreator constructor: its id,
 * its analysis group and its schema entry. The constructor stores anything, null included.
 * validateIdentifiers is the step that checks the three values; it returns a message for the first
 * problem, or an empty Optional when all of them pass.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * The description of an external metric: its id (the partition its uploaded values are kept in), the analysis group
 * it is shown in and its entry in the metric schema.
 */
public class MetricSchemaChangeEntry {

	/** What a metric id may consist of. */
	private static final Pattern METRIC_ID_PATTERN = Pattern.compile("[A-Za-z0-9_.\\-]+");

	/** The metric id. */
	@JsonProperty("metricId")
	private final String metricId;

	/** The analysis group the metric is shown in. */
	@JsonProperty("analysisGroup")
	private final String analysisGroup;

	/** The entry of the metric in the metric schema. */
	@JsonProperty("metricDirectoryEntry")
	private final MetricDirectorySchemaEntry metricDirectoryEntry;

	/** Constructor. */
	@JsonCreator
	public MetricSchemaChangeEntry(@JsonProperty("metricId") String metricId,
			@JsonProperty("analysisGroup") String analysisGroup,
			@JsonProperty("metricDirectoryEntry") MetricDirectorySchemaEntry metricDirectoryEntry) {
		this.metricId = metricId;
		this.analysisGroup = analysisGroup;
		this.metricDirectoryEntry = metricDirectoryEntry;
	}

	/** Returns the {@link #metricId}. */
	public String getMetricId() {
		return metricId;
	}

	/** Returns the {@link #analysisGroup}. */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/** Returns the {@link #metricDirectoryEntry}. */
	public MetricDirectorySchemaEntry getMetricDirectoryEntry() {
		return metricDirectoryEntry;
	}

	/** Returns the first problem of the id, group and schema entry, if any. */
	public Optional<String> validateIdentifiers() {
		// matches() requires the whole id to consist of letters, digits, '_', '.' and '-'. An
		// empty id fails, since the pattern needs at least one character; "my.metric-1" passes and
		// "my metric" does not.
		if (metricId == null || !METRIC_ID_PATTERN.matcher(metricId).matches()) {
			return Optional.of("The metric id \"" + metricId
					+ "\" must be given and consist of letters, digits, '_', '.' and '-' only.");
		}
		// trim() makes a group made only of blanks count as missing.
		if (analysisGroup == null || analysisGroup.trim().isEmpty()) {
			return Optional.of("The analysis group of metric " + metricId + " must be given.");
		}
		// This check runs only when the id and the group have passed, so the caller gets a single
		// message even when several values are wrong.
		if (metricDirectoryEntry == null || metricDirectoryEntry.getName() == null) {
			return Optional.of("The metric " + metricId + " needs a schema entry with a name.");
		}
		return Optional.empty();
	}
}
