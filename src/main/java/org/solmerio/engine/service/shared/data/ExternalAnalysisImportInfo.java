package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;

/**
 * One piece of imported external analysis data (findings, metrics, a report, ...) that a session collects and the
 * analysis merges at the session's commit. The subclasses name their kind in the JSON property "type".
 *
 * @param <T> the kind of data the info carries
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(ExternalAnalysisImportInfoFindings.class),
		@JsonSubTypes.Type(ExternalAnalysisImportInfoMetricSchemaChange.class),
		@JsonSubTypes.Type(ExternalAnalysisImportInfoMetrics.class),
		@JsonSubTypes.Type(ExternalAnalysisImportInfoReport.class),
		@JsonSubTypes.Type(ExternalAnalysisImportInfoLineCoverage.class) })
public abstract class ExternalAnalysisImportInfo<T> {
	// The data is held by the subclasses.
}
