package org.solmerio.engine.persistence.index;

/** Marks an index that is kept in the storage system of a project. */
public interface IProjectIndex {
	// Marker only.
}
