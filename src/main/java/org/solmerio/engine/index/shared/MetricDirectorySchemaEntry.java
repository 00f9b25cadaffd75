/*
 * Describes one metric column of the schema: id, display name, description and value type. The
 * value type defaults to NUMERIC both through the three-argument constructor and when the JSON
 * leaves it out, so getValueType never returns null.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One metric of the metric schema: its id, name, description and kind of values. */
public class MetricDirectorySchemaEntry {

	/** The id. */
	@JsonProperty("metricId")
	private final String metricId;

	/** The name. */
	@JsonProperty("name")
	private final String name;

	/** The description. */
	@JsonProperty("description")
	private final String description;

	/** The kind of values. */
	@JsonProperty("valueType")
	private final EMetricValueType valueType;

	/** Constructor of a numeric metric. */
	public MetricDirectorySchemaEntry(String metricId, String name, String description) {
		this(metricId, name, description, EMetricValueType.NUMERIC);
	}

	/** Constructor. */
	@JsonCreator
	public MetricDirectorySchemaEntry(@JsonProperty("metricId") String metricId, @JsonProperty("name") String name,
			@JsonProperty("description") String description, @JsonProperty("valueType") EMetricValueType valueType) {
		this.metricId = metricId;
		this.name = name;
		this.description = description;
		// A null here, e.g. from JSON without a "valueType" property, becomes NUMERIC.
		this.valueType = valueType == null ? EMetricValueType.NUMERIC : valueType;
	}

	/** Returns the id. */
	public String getMetricId() {
		return metricId;
	}

	/** Returns the name. */
	public String getName() {
		// MetricDirectorySchema.getValuePosition matches metrics on this name, not on the id.
		return name;
	}

	/** Returns the kind of values. */
	public EMetricValueType getValueType() {
		return valueType;
	}
}
