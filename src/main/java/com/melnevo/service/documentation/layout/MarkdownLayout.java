/*
 * Renders each part as a Markdown block that ends with a blank line, so the strings can be joined
 * in any order.
 */
package com.melnevo.service.documentation.layout;

import java.util.List;

/** Writes the parts of a document in Markdown. */
public class MarkdownLayout {

	/** Returns a heading of the level (1 is the title). */
	public String heading(int level, String text) {
		return "#".repeat(level) + " " + text + "\n\n";
	}

	/** Returns a paragraph. */
	public String paragraph(String text) {
		return text + "\n\n";
	}

	/** Returns a table with the header and the rows. */
	public String table(List<String> header, List<List<String>> rows) {
		StringBuilder table = new StringBuilder(row(header));
		// The separator has one "---" cell per header column, so three columns give "| --- | --- |
		// --- |".
		table.append("|").append(" --- |".repeat(header.size())).append("\n");
		for (List<String> row : rows) {
			table.append(row(row));
		}
		return table.append("\n").toString();
	}

	/** Returns one row of a table; "|" in cells is escaped. */
	private static String row(List<String> cells) {
		StringBuilder row = new StringBuilder("|");
		for (String cell : cells) {
			// A cell "a|b" is written as "a\|b", so it is not read as a column break.
			row.append(" ").append(cell.replace("|", "\\|")).append(" |");
		}
		return row.append("\n").toString();
	}
}
