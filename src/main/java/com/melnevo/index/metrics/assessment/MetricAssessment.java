/*
 * An immutable, Serializable and Jackson-serialized rating of one metric value: a traffic-light
 * color with the yellow and red thresholds used. The thresholds are boxed Doubles so that null can
 * mean no threshold. Only the color has a getter.
 */
package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** The rating of a metric's value at a path and the thresholds it was rated by (null if none). */
public class MetricAssessment implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The rating. */
	@JsonProperty("color")
	private final ETrafficLightColor color;

	/** The threshold beyond which the value rates yellow, or null. */
	@JsonProperty("yellowThreshold")
	private final Double yellowThreshold;

	/** The threshold beyond which the value rates red, or null. */
	@JsonProperty("redThreshold")
	private final Double redThreshold;

	/** Constructor. */
	public MetricAssessment(ETrafficLightColor color, Double yellowThreshold, Double redThreshold) {
		// Any of the three values may be null; no check is made.
		this.color = color;
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	/** @see #color */
	public ETrafficLightColor getColor() {
		return color;
	}
}
