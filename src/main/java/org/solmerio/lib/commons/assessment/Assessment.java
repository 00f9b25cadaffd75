package org.solmerio.lib.commons.assessment;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A counting assessment: how many items (e.g. lines) were rated in each traffic light color. */
public class Assessment implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The count per color, indexed by the color's ordinal. */
	@JsonProperty("mapping")
	private final int[] mapping;

	/** Creates an empty assessment. */
	public Assessment() {
		this(new int[ETrafficLightColor.values().length]);
	}

	/** Creates the assessment with the counts per color ordinal. */
	@JsonCreator
	public Assessment(@JsonProperty("mapping") int[] mapping) {
		this.mapping = mapping;
	}

	/** Returns how many items have the color. */
	public int getColorFrequency(ETrafficLightColor color) {
		return mapping[color.ordinal()];
	}
}
