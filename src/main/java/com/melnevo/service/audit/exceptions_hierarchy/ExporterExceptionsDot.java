/*
 * Renders exception edges as Graphviz DOT text. Language-specific edges are appended to the
 * caller's list, and every child and parent name is collected into a set so each node is declared
 * once. One box node is written per name, then one edge line per list entry, drawn from parent to
 * child with a hollow arrowhead placed at the parent end.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.HashSet;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Generate graphviz dot format for exceptions
 */
public class ExporterExceptionsDot {

	/** If true, print package path of Exceptions */
	private static final boolean SHOW_QUALIFIED_NAMES = false;
	/**
	 * Graphviz reads width in inches.
	 */
	private static final String NODE_FORMATTING = " [shape = box, width = 4.0]";
	private static final String EDGE_FORMATTING = " [arrowtail = empty, dir = back]";

	private final ILanguageSpecificExceptionSupport languageSupport;

	public ExporterExceptionsDot(ILanguageSpecificExceptionSupport languageSupport) {
		this.languageSupport = languageSupport;
	}

	/** Outputs DOT format */
	public String exportExceptionsHierarchy(List<ExceptionsTreeEdge> edges) {
		StringBuilder sb = new StringBuilder();
		sb.append("digraph hierarchy {\n");

		// This mutates the caller's list, so the list must be modifiable. Duplicate edges are not
		// removed here and are emitted once per occurrence.
		edges.addAll(languageSupport.getLanguageSpecificExceptions());

		// HashSet iteration order is unspecified, so the order of the node lines can differ
		// between runs.
		HashSet<String> nodes = new HashSet<>();

		for (ExceptionsTreeEdge edge : edges) {
			nodes.add(edge.getExceptionName());
			nodes.add(edge.getParentExceptionName());
		}

		exportNodes(nodes, sb);
		exportEdges(edges, sb);

		sb.append("}");
		return sb.toString();
	}

	private static void exportNodes(HashSet<String> nodes, StringBuilder sb) {
		for (String node : nodes) {
			sb.append(formatClassName(node) + NODE_FORMATTING + ";\n");
		}
	}

	private static void exportEdges(List<ExceptionsTreeEdge> edges, StringBuilder sb) {
		for (ExceptionsTreeEdge edge : edges) {
			String fromNode = edge.getExceptionName();
			String toNode = edge.getParentExceptionName();
			// Parent comes first. With dir = back the arrow is drawn at the tail, the parent,
			// pointing up the hierarchy.
			sb.append(formatClassName(toNode) + " -> " + formatClassName(fromNode) + EDGE_FORMATTING + ";\n");
		}
	}

	/** Converts "foo.bar.Map" => "Map" unless qualified names should be shown, and quotes the result. */
	protected static String formatClassName(String className) {
		int dotPosition = className.lastIndexOf('.');
		String result;
		if (dotPosition == -1) {
			result = className;
		} else {
			CCSMAssert.isFalse(dotPosition + 1 > className.length(),
					"Class name cannot terminate with a dot: " + className);
			// SHOW_QUALIFIED_NAMES is false, so the text after the last dot is always used.
			result = SHOW_QUALIFIED_NAMES ? className : className.substring(dotPosition + 1);
		}
		// Quoting makes each name a single DOT identifier, even when it holds dots.
		return "\"" + result + "\"";
	}

}
