/*
 * Carries the external metric descriptions for a project's metric schema as a JSON import info
 * typed "metric-schema-change". The entries are copied into an internal list at construction. They
 * are exposed only through JSON, since there is no getter, and toString reports their count.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** The external metrics that a project's metric schema gets, as its analysis profile enables them. */
@JsonTypeName("metric-schema-change")
public class ExternalAnalysisImportInfoMetricSchemaChange
		extends ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

	/** The metric descriptions. */
	@JsonProperty("entries")
	private final List<MetricSchemaChangeEntry> entries = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoMetricSchemaChange(@JsonProperty("entries") List<MetricSchemaChangeEntry> entries) {
		// A null list throws here, so JSON input must hold an entries array.
		this.entries.addAll(entries);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Metric schema change of " + entries.size() + " external metrics";
	}
}
