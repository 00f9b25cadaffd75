/*
 * Carries the uploaded metric values of one uniform path as a JSON import info typed "metrics",
 * keyed by metric name. The public constructor fills the map from a PairList, and the private JSON
 * creator fills it from a map. Both keep insertion order through the LinkedHashMap, so serialized
 * output lists the metrics in the order they were added.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Uploaded metric values of one path: the values by metric name. */
@JsonTypeName("metrics")
public class ExternalAnalysisImportInfoMetrics extends ExternalAnalysisImportInfo<Map<String, Object>> {

	/** The uniform path the values belong to. */
	@JsonProperty("path")
	private final String path;

	/** The values by metric name. */
	@JsonProperty("metrics")
	private final Map<String, Object> metrics = new LinkedHashMap<>();

	/** Constructor. */
	public ExternalAnalysisImportInfoMetrics(String path, PairList<String, Serializable> metrics) {
		this.path = path;
		// A repeated metric name ends as one entry that holds the value put last, while the key
		// keeps its first position.
		metrics.forEach(this.metrics::put);
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	private ExternalAnalysisImportInfoMetrics(@JsonProperty("path") String path,
			@JsonProperty("metrics") Map<String, Object> metrics) {
		this.path = path;
		// A null map throws here, so JSON input must contain a metrics object.
		this.metrics.putAll(metrics);
	}

	/** Returns the {@link #path}. */
	public String getPath() {
		return path;
	}

	/** Returns the {@link #metrics}. */
	public Map<String, Object> getMetrics() {
		return metrics;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Example: 4 values for path a/B.java give "4 metric values of a/B.java".
		return metrics.size() + " metric values of " + path;
	}
}
