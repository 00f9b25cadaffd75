package com.melnevo.service.testgap.table;

import org.solmerio.engine.index.shared.EMetricValueType;

/** A value of the test gap table. */
public interface ITgaValue {

	/** Returns the value as it is serialized. */
	Object getSerializableValue();

	/** Returns the kind of the value. */
	EMetricValueType getValueType();
}
