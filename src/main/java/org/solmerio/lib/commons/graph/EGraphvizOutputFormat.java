/*
 * Names the two image formats that the Graphviz layout can produce, and gives each one's lowercase
 * name for the '-T' option.
 */
package org.solmerio.lib.commons.graph;

/** The output formats of Graphviz. */
public enum EGraphvizOutputFormat {

	/** Scalable vector graphics. */
	SVG,

	/** Portable network graphics. */
	PNG;

	/** Returns the name of the format for the '-T' option of 'dot'. */
	public String getFormatName() {
		return name().toLowerCase();
	}
}
