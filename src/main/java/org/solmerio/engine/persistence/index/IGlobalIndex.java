package org.solmerio.engine.persistence.index;

/** Marks an index that is kept in the global storage system. */
public interface IGlobalIndex {
	// Marker only.
}
