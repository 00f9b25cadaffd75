/*
 * Holds one metric value together with the name and value type of its schema metric. Because the
 * constructor is protected, code outside subclasses creates instances through createWithRawValue.
 */
package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** The value of a metric at a path, with the metric's name and value type. */
public class MetricValueBase<T> implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the metric. */
	@JsonProperty("metricName")
	private final String metricName;

	/** The type of the value. */
	@JsonProperty("valueType")
	private final EMetricValueType valueType;

	/** The value: a number, an assessment or a timestamp, by the value type. */
	@JsonProperty("value")
	private final T value;

	/** Constructor. */
	protected MetricValueBase(String metricName, EMetricValueType valueType, T value) {
		this.metricName = metricName;
		this.valueType = valueType;
		this.value = value;
	}

	/** @see #value */
	public T getValue() {
		// The runtime type is whatever was passed in; for instances from createWithRawValue, it is
		// the raw directory value.
		return value;
	}

	/** Returns the metric's value as the metric directory stores it (see MetricDirectoryEntry#getValue). */
	public static MetricValueBase<?> createWithRawValue(MetricDirectorySchemaEntry metric, Object rawValue) {
		// The raw value is kept exactly as given, with no conversion to the value type, so the
		// caller must pass the form in which the metric directory stores that metric.
		return new MetricValueBase<>(metric.getName(), metric.getValueType(), rawValue);
	}
}
