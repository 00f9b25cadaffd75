/*
 * Holds one name/value line of a system info section. The shown text is always present; numeric
 * entries also keep the number itself, which getNumericValue exposes. Only name and value have
 * JSON property names, and the numeric getter is excluded from JSON.
 */
package org.solmerio.engine.index.system_info;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.OptionalDouble;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** One named value of a system info fragment, optionally with a number for metrics. */
@ExportToTypeScript
public class SystemInfoEntry {

	/** The name, e.g. "Used Heap (MB)". */
	@JsonProperty("name")
	private final String name;

	/** The value as shown. */
	@JsonProperty("value")
	private final String value;

	/** The value as a number, or null if it has none. */
	private final Double numericValue;

	/** Constructor for a value that is not a number. */
	public SystemInfoEntry(String name, String value) {
		this.name = name;
		this.value = value;
		this.numericValue = null;
	}

	/** Constructor for a number; it is shown with at most two fraction digits. */
	public SystemInfoEntry(String name, double numericValue) {
		// Locale.US fixes the decimal point and disabling grouping drops thousands separators, so
		// 1234.567 becomes "1234.57" and 96.0 becomes "96"; rounding follows the format's default.
		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		format.setMaximumFractionDigits(2);
		format.setGroupingUsed(false);
		this.name = name;
		this.value = format.format(numericValue);
		this.numericValue = numericValue;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the value as shown. */
	public String getValue() {
		return value;
	}

	/** Returns the value as a number, if it is one. */
	@JsonIgnore
	public OptionalDouble getNumericValue() {
		// Entries built from text keep no number, so callers get an empty result rather than a
		// value parsed from the text.
		if (numericValue == null) {
			return OptionalDouble.empty();
		}
		return OptionalDouble.of(numericValue);
	}
}
