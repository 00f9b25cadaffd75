/*
 * Holds one row of the test gap table, a path and its list of values, as public final fields that
 * Jackson writes under "path" and "values".
 */
package com.melnevo.service.testgap.table;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.metrics.table.SinglePathDescriptor;

/** A row of the test gap table: a path with its values. */
public class TgaTableEntry {

	/** The path. */
	@JsonProperty("path")
	public final SinglePathDescriptor path;

	/** The values, in the order of the figures. */
	@JsonProperty("values")
	public final List<TgaValueEntry> values;

	/** Constructor. */
	public TgaTableEntry(SinglePathDescriptor path, List<TgaValueEntry> values) {
		this.path = path;
		this.values = values;
	}
}
