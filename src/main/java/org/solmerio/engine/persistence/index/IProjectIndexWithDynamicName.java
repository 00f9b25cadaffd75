package org.solmerio.engine.persistence.index;

/** Marks a project index that exists once for each discriminator. */
public interface IProjectIndexWithDynamicName {
	// Marker only.
}
