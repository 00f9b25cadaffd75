/*
 * Wraps a number as a test gap table value, boxing the double to a Double for serialization and
 * always reporting NUMERIC as its type.
 */
package com.melnevo.service.testgap.table;

import org.solmerio.engine.index.shared.EMetricValueType;

/** A number in the test gap table. */
public class TgaNumericValue implements ITgaValue {

	/** The number. */
	private final double value;

	/** Constructor. */
	public TgaNumericValue(double value) {
		this.value = value;
	}

	/** {@inheritDoc} */
	@Override
	public Double getSerializableValue() {
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}
}
