/*
 * Assembles exception trees from child-to-parent edges. Project edges are merged with the
 * language's library edges, and one node is made for each named exception. Children are then
 * linked to their parents, with unknown-source nodes created for parents that are never named.
 * Finally the roots are pruned and counted.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds the trees of exceptions from the edges between each exception and its parent. */
public class ExceptionsTreeManager {

	/** The exceptions of the language's library. */
	private final ILanguageSpecificExceptionSupport languageSupport;

	/** Constructor. */
	public ExceptionsTreeManager(ILanguageSpecificExceptionSupport languageSupport) {
		this.languageSupport = languageSupport;
	}

	/**
	 * Returns the trees of the project's exceptions and the library exceptions they extend: one tree per root, library
	 * exceptions that no project exception extends are left out.
	 */
	public List<ExceptionsTree> createExceptionsTree(List<ExceptionsTreeEdge> projectEdges) {
		// Project edges come first and equal library edges are skipped, so where two edges are
		// equal, the project's edge is the one used.
		List<ExceptionsTreeEdge> edges = new ArrayList<>(projectEdges);
		for (ExceptionsTreeEdge edge : languageSupport.getLanguageSpecificExceptions()) {
			if (!edges.contains(edge)) {
				edges.add(edge);
			}
		}
		Map<String, ExceptionsTree> nodes = new LinkedHashMap<>();
		// When several edges name the same exception, the last edge's source and parent win.
		for (ExceptionsTreeEdge edge : edges) {
			ExceptionsTree node = getOrCreate(nodes, edge.getExceptionName());
			node.setExceptionSource(edge.getExceptionSource());
			node.setParentId(edge.getParentExceptionName());
		}
		for (ExceptionsTreeEdge edge : edges) {
			// Checked before getOrCreate, which inserts the parent: only the first edge naming a
			// new parent marks it unknown, and later edges find it already present.
			boolean parentKnown = nodes.containsKey(edge.getParentExceptionName());
			ExceptionsTree parent = getOrCreate(nodes, edge.getParentExceptionName());
			if (!parentKnown) {
				parent.setParentIdIsUnknown();
			}
			parent.addChild(nodes.get(edge.getExceptionName()));
		}
		List<ExceptionsTree> roots = new ArrayList<>();
		for (ExceptionsTree node : nodes.values()) {
			// E.g. a project edge MyEx to Exception plus Java's library edges: Throwable is never
			// named as an exception, so it becomes a root holding Exception, which in turn holds
			// MyEx.
			if (node.isParentExceptionUnknown() || node.getParentId().isEmpty()) {
				node.pruneChildren();
				node.updateCountValues();
				// Roots left without children after pruning are dropped; the roots keep the order
				// in which they first appear in the edges.
				if (node.hasChildren()) {
					roots.add(node);
				}
			}
		}
		return roots;
	}

	/** Returns the node of the exception, created with an unknown source if it is new. */
	private static ExceptionsTree getOrCreate(Map<String, ExceptionsTree> nodes, String name) {
		return nodes.computeIfAbsent(name, key -> {
			ExceptionsTree node = new ExceptionsTree();
			node.setName(key);
			node.setExceptionSource(EExceptionSource.UNKNOWN);
			return node;
		});
	}
}
