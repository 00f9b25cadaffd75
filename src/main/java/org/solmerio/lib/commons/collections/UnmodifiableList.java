/*
 * Exposes another list read-only by forwarding get and size. AbstractList makes add, set and
 * remove throw UnsupportedOperationException.
 */
package org.solmerio.lib.commons.collections;

import java.util.AbstractList;
import java.util.List;

/** A read-only view of a list. */
public class UnmodifiableList<E> extends AbstractList<E> {

	/** The list. */
	private final List<E> list;

	/** Constructor. */
	public UnmodifiableList(List<E> list) {
		// The list is kept, not copied, so later changes to it show through.
		this.list = list;
	}

	/** {@inheritDoc} */
	@Override
	public E get(int index) {
		return list.get(index);
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return list.size();
	}
}
