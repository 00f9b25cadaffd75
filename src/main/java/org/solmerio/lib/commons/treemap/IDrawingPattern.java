package org.solmerio.lib.commons.treemap;

/** A pattern drawn over the color of a tree map node. */
public interface IDrawingPattern {
	// Marker only: no pattern is drawn on the server.
}
