package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One metric of the metric schema: its id, name and description. */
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

	/** The type of the metric's values; numeric unless stored otherwise. */
	@JsonProperty("valueType")
	private EMetricValueType valueType = EMetricValueType.NUMERIC;

	/** Constructor. */
	@JsonCreator
	public MetricDirectorySchemaEntry(@JsonProperty("metricId") String metricId, @JsonProperty("name") String name,
			@JsonProperty("description") String description) {
		this.metricId = metricId;
		this.name = name;
		this.description = description;
	}

	/** Returns the type of the metric's values. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Returns the id. */
	public String getMetricId() {
		return metricId;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
