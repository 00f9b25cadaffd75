package org.solmerio.lib.commons.treemap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;

/** A node of a tree map: an area, a color and a rectangle that the layout assigns. */
public interface ITreeMapNode<T> {

	/** Returns the children; empty for a leaf. */
	List<ITreeMapNode<T>> getChildren();

	/** Returns the area. */
	double getArea();

	/** Sets the area of each inner node to the sum of its children's areas and returns the area. */
	double recalculateAreaAggregates();

	/** Returns the color, or null. */
	Color getColor();

	/** Returns the rectangle of the layout. */
	Rectangle2D getLayoutRectangle();

	/** Sets the rectangle of the layout. */
	void setLayoutRectangle(Rectangle2D rectangle);
}
