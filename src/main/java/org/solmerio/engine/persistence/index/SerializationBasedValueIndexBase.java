/*
 * Only fixes the value class through ChangeTrackingValueIndexBase; all storage behavior comes from
 * that base.
 */
package org.solmerio.engine.persistence.index;

/** An index of values by string key, each value stored in serialized form. */
public abstract class SerializationBasedValueIndexBase<V> extends ChangeTrackingValueIndexBase<V> {

	/** Constructor. */
	protected SerializationBasedValueIndexBase(Class<V> valueClass) {
		super(valueClass);
	}
}
