/*
 * Assigns a rectangle to every node of a tree map. Before layout, the areas of inner nodes are
 * recalculated so that each equals the sum of its children's. layoutNode sorts a node's children
 * by area from largest to smallest. It fills the free part of the node's rectangle with rows and
 * uses worstRatio to decide when a row is full. placeRow gives each child in the row a strip in
 * proportion to its area, then recurses into that child, and returns the rectangle that is left.
 * Rows run along the shorter side of the free space, and the strips shrink it from the left or the
 * top. The algorithm only sets rectangles on the nodes and creates no other state.
 */
package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out a tree map: each node's rectangle is split among its children in proportion to their areas. Rows of
 * children are squarified (children are added to a row along the shorter side while that improves the worst aspect
 * ratio), which mixes horizontal and vertical slices.
 */
public class MixedTreeMapAlgorithm {

	/** Lays out the tree below the root within the rectangle; the areas of inner nodes are recalculated first. */
	public void layout(ITreeMapNode<?> root, Rectangle2D rectangle) {
		// Scaling divides by the children's area sum, so inner nodes must hold up-to-date totals
		// before any rectangle is computed.
		root.recalculateAreaAggregates();
		layoutNode(root, rectangle);
	}

	/** Sets the node's rectangle and lays out its children in it. */
	private <T> void layoutNode(ITreeMapNode<T> node, Rectangle2D rectangle) {
		node.setLayoutRectangle(rectangle);
		// Sorting a copy leaves the order of the node's own child list unchanged.
		List<ITreeMapNode<T>> children = new ArrayList<>(node.getChildren());
		children.sort(Comparator.comparingDouble((ITreeMapNode<T> child) -> child.getArea()).reversed());
		double total = children.stream().mapToDouble(ITreeMapNode::getArea).sum();
		if (children.isEmpty()) {
			return;
		}
		// With no positive area, the scale would divide by zero, so every child gets an empty
		// rectangle at the corner instead.
		if (total <= 0) {
			for (ITreeMapNode<T> child : children) {
				layoutNode(child, new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), 0, 0));
			}
			return;
		}
		// Converts area units into pixel area: a 100×50 rectangle with a total area of 20 gives a
		// scale of 250.
		double scale = rectangle.getWidth() * rectangle.getHeight() / total;
		Rectangle2D free = (Rectangle2D) rectangle.clone();
		List<ITreeMapNode<T>> row = new ArrayList<>();
		for (ITreeMapNode<T> child : children) {
			double side = Math.min(free.getWidth(), free.getHeight());
			// A child joins the row only if adding it doesn't worsen the row's worst aspect ratio.
			// Otherwise the row is placed and a new row starts in the space that is left.
			if (!row.isEmpty() && worstRatio(row, child, side, scale) > worstRatio(row, null, side, scale)) {
				free = placeRow(row, free, scale);
				row.clear();
			}
			row.add(child);
		}
		// The last row is placed in the remaining space, and the rectangle left over after it
		// isn't needed.
		placeRow(row, free, scale);
	}

	/** Returns the worst aspect ratio of the row (plus the extra node, if any) laid along the side. */
	private static <T> double worstRatio(List<ITreeMapNode<T>> row, ITreeMapNode<T> extra, double side,
			double scale) {
		List<ITreeMapNode<T>> nodes = new ArrayList<>(row);
		if (extra != null) {
			nodes.add(extra);
		}
		double sum = nodes.stream().mapToDouble(node -> node.getArea() * scale).sum();
		// A row laid along a side of length 10 with a scaled area sum of 80 has a thickness of 8.
		double thickness = sum / side;
		double worst = 0;
		for (ITreeMapNode<T> node : nodes) {
			double length = node.getArea() * scale / thickness;
			// With side 10 and areas 40 and 40, each length is 5 and the worst ratio is 8/5 = 1.6.
			// Adding an area of 20 gives thickness 10 and lengths 4, 4 and 2, so the worst ratio
			// becomes 5 and the row is closed first.
			worst = Math.max(worst, Math.max(length / thickness, thickness / length));
		}
		return worst;
	}

	/** Places the row along the shorter side of the free rectangle and returns what remains free. */
	private <T> Rectangle2D placeRow(List<ITreeMapNode<T>> row, Rectangle2D free, double scale) {
		double sum = row.stream().mapToDouble(node -> node.getArea() * scale).sum();
		// When the free rectangle is at least as wide as it is high, the row becomes a column of
		// width "thickness" along the left edge. Otherwise it becomes a band of that height along
		// the top.
		boolean horizontal = free.getWidth() >= free.getHeight();
		double side = horizontal ? free.getHeight() : free.getWidth();
		// A side or thickness of zero gives strips of zero size instead of a division by zero.
		double thickness = side == 0 ? 0 : sum / side;
		double offset = 0;
		for (ITreeMapNode<T> node : row) {
			double length = thickness == 0 ? 0 : node.getArea() * scale / thickness;
			if (horizontal) {
				layoutNode(node, new Rectangle2D.Double(free.getX(), free.getY() + offset, thickness, length));
			} else {
				layoutNode(node, new Rectangle2D.Double(free.getX() + offset, free.getY(), length, thickness));
			}
			offset += length;
		}
		// The space that is left starts where the row ends, and it is narrower or shorter by the
		// row's thickness.
		if (horizontal) {
			return new Rectangle2D.Double(free.getX() + thickness, free.getY(), free.getWidth() - thickness,
					free.getHeight());
		}
		return new Rectangle2D.Double(free.getX(), free.getY() + thickness, free.getWidth(),
				free.getHeight() - thickness);
	}
}
