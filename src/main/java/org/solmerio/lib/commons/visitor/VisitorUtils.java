/*
 * Walks a tree that is known only through a function giving each node's children, and hands every
 * leaf to a consumer, depth first.
 */
package org.solmerio.lib.commons.visitor;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

/** Utilities for visiting the nodes of trees. */
public class VisitorUtils {

	/**
	 * Calls the visitor on each leaf below (or being) the given node, depth first. The children must be of the node's
	 * type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void visitLeaves(T node, Function<? super T, ? extends Collection<?>> childrenGetter,
			Consumer<? super T> visitor) {
		Collection<?> children = childrenGetter.apply(node);
		// A null and an empty collection both mark a leaf, so only nodes without children are
		// visited and inner nodes never are.
		if (children == null || children.isEmpty()) {
			visitor.accept(node);
			return;
		}
		for (Object child : children) {
			// The cast to T is unchecked, so a child of another type fails only where the getter
			// or the visitor uses it as T.
			visitLeaves((T) child, childrenGetter, visitor);
		}
	}
}
