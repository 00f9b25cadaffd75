package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents a table row entry for test gap metric data. For now, Test Gap
 * values can be numbers and counterSets.
 */
@ExportToTypeScript
public class TgaValueEntry {

	/**
	 * Each name is used by both a field annotation and a creator parameter. Renaming one changes
	 * the JSON contract on both the writing and the reading side.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String VALUE_TYPE_PROPERTY = "valueType";
	private static final String SUBTYPE_PROPERTY = "subType";
	private static final String VALUE_PROPERTY = "value";
    private static final String FIGURE_PROPERTY = "figure";

    /** Name of the test gap or TGA */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/** Description of the test gap value */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private String description;

	/** Value type of the metric. */
	@JsonProperty(VALUE_TYPE_PROPERTY)
	private EMetricValueType valueType;

	/**
	 * Value type of the value. Made explicit to elimiate type ambiguities in the
	 * JSON deserialization.
	 */
	@JsonProperty(SUBTYPE_PROPERTY)
	private EMetricValueType subType;

	/** Value of this entry */
	@JsonProperty(VALUE_PROPERTY)
	private Object value;

	/** Reference to the figure (if any) */
	@JsonProperty(FIGURE_PROPERTY)
	private ETgaFigure figure;

	/**
	 * subType and value both come from testGapValue, so the JSON carries the concrete kind beside
	 * the untyped value. valueType is passed separately and may differ from subType. figure stays
	 * null with this constructor.
	 */
	public TgaValueEntry(String name, String description, EMetricValueType valueType, ITgaValue testGapValue) {
		this.name = name;
		this.description = description;
		this.valueType = valueType;
		this.subType = testGapValue.getValueType();
		this.value = testGapValue.getSerializableValue();
	}

	/**
	 * value is restored as whatever Jackson builds for an Object property, such as a map or a
	 * number. Readers must use subType to interpret it.
	 */
	@JsonCreator
	public TgaValueEntry(@JsonProperty(NAME_PROPERTY) String name,
            @JsonProperty(DESCRIPTION_PROPERTY) String description,
            @JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType,
            @JsonProperty(SUBTYPE_PROPERTY) EMetricValueType subType, @JsonProperty(VALUE_PROPERTY) Object value,
            @JsonProperty(FIGURE_PROPERTY) ETgaFigure figure) {
		this.name = name;
		this.description = description;
		this.valueType = valueType;
		this.subType = subType;
		this.value = value;
		this.figure = figure;
	}

    /**
     * Name and description come from the figure. valueType is always COUNTER_SET here, even for
     * numeric values, whose own kind appears only in subType.
     */
    public TgaValueEntry(ETgaFigure figure, ITgaValue value) {
		this(figure.getDisplayName(), figure.getDescription(), EMetricValueType.COUNTER_SET, value);
		// Set after delegation because the delegated constructor takes no figure.
		this.figure = figure;
	}

	public String getName() {
		return this.name;
	}

	public Object getValue() {
		return this.value;
	}
}
