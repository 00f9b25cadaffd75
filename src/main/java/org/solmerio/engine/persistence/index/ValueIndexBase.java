/*
 * Passes the value class to ChangeTrackingValueIndexBase and adds nothing of its own.
 */
package org.solmerio.engine.persistence.index;

/** An index of values by string key, as edited by the list services (see ValueIndexListServiceBase). */
public abstract class ValueIndexBase<V> extends ChangeTrackingValueIndexBase<V> {

	/** Constructor. */
	protected ValueIndexBase(Class<V> valueClass) {
		super(valueClass);
	}
}
