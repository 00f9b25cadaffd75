/*
 * Holds the title, the paragraphs and the finding rows of each group that
 * AnalysisProfileDocumentationBuilder collects. It renders them through a Layouter: the title as a
 * level-1 heading, then the paragraphs, then for each group a level-2 heading and a three-column
 * table.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.layout.Layouter;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/** The documentation of an analysis profile: its title and text, and a table of findings per analysis group. */
public class ProfileDocumentation {

	/** The title. */
	private final String title;

	/** The paragraphs below the title. */
	private final List<String> paragraphs;

	/** The rows (finding, description, enablement) by analysis group. */
	private final PairList<String, List<List<String>>> groups = new PairList<>();

	/** Constructor. */
	public ProfileDocumentation(String title, List<String> paragraphs) {
		this.title = title;
		// Copied, so later changes to the caller's list do not alter the documentation.
		this.paragraphs = new ArrayList<>(paragraphs);
	}

	/** Adds an analysis group with the rows of its findings. */
	public void addGroup(String name, List<List<String>> rows) {
		groups.add(name, rows);
	}

	/** Lays the documentation out and returns the document. */
	public String layout(Layouter layouter) {
		layouter.addHeading(1, title);
		paragraphs.forEach(layouter::addParagraph);
		for (int i = 0; i < groups.size(); i++) {
			layouter.addHeading(2, groups.getFirst(i));
			layouter.addTable(List.of("Finding", "Description", "Enablement"), groups.getSecond(i));
		}
		// Returns the layouter's whole document, so any text it held before this call is included,
		// and calling layout twice on one layouter repeats everything.
		return layouter.getDocument();
	}
}
