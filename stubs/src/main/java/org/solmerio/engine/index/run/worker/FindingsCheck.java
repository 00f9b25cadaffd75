// Stand-in for the analysis engine's check framework: three plain checks on the text of a file (lines longer than
// 120 characters, TODO/FIXME comments, files longer than 300 lines, Java methods longer than 30 lines, Java classes
// that extend an exception class) that give the findings of each analysed file.
package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.shallowparser.util.ShallowParsingUtils;

/** Finds long lines, task tags and long files in the content of a file. */
public class FindingsCheck {

	/** The maximum length of a line. */
	public static final int MAX_LINE_LENGTH = 120;

	/** The maximum number of lines of a file. */
	public static final int MAX_FILE_LENGTH = 300;

	/** The maximum number of lines of a method. */
	public static final int MAX_METHOD_LENGTH = 30;

	/** The type id of the findings of Java classes that extend an exception class. */
	public static final String CUSTOM_EXCEPTION_TYPE_ID = "Code Anomalies/Custom Exception Definition.";

	/** Returns the findings of the file's content. */
	public static List<DetachedFinding> check(String uniformPath, String content) {
		List<DetachedFinding> findings = new ArrayList<>();
		String[] lines = content.split("\r\n|\r|\n", -1);
		int lineCount = lines.length;
		if (lineCount > 0 && lines[lineCount - 1].isEmpty()) {
			lineCount--;
		}
		for (int i = 0; i < lineCount; i++) {
			if (lines[i].length() > MAX_LINE_LENGTH) {
				findings.add(create("Line Length", "Formatting", "Line is longer than " + MAX_LINE_LENGTH
						+ " characters", lineLocation(uniformPath, i + 1), ETrafficLightColor.YELLOW, lines[i]));
			}
			int tag = Math.max(lines[i].indexOf("TODO"), lines[i].indexOf("FIXME"));
			if (tag >= 0) {
				findings.add(create("Task Tags", "Comments", "Task tag: " + lines[i].substring(tag).trim(),
						lineLocation(uniformPath, i + 1), ETrafficLightColor.YELLOW, lines[i]));
			}
		}
		if (lineCount > MAX_FILE_LENGTH) {
			findings.add(create("File Size", "Structure", "File has " + lineCount + " lines, more than "
					+ MAX_FILE_LENGTH, new ElementLocation(uniformPath), ETrafficLightColor.RED, ""));
		}
		if (uniformPath.endsWith(".java")) {
			for (ShallowEntity type : ShallowEntityTraversalUtils.listEntitiesOfType(
					ShallowParsingUtils.parse(content), EShallowEntityType.TYPE)) {
				String superclass = JavaTypeScanner.readSuperclass(lines[type.getStartLine() - 1]);
				if (superclass != null && superclass.matches("(.*\\.)?\\w*(Exception|Error|Throwable)")) {
					DetachedFinding finding = create("Custom Exception Definition", "Code Anomalies",
							"Custom Exception Definition which inherits from: " + superclass,
							lineLocation(uniformPath, type.getStartLine()), ETrafficLightColor.YELLOW,
							lines[type.getStartLine() - 1]);
					finding.setTypeId(CUSTOM_EXCEPTION_TYPE_ID);
					findings.add(finding);
				}
			}
			for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(
					ShallowParsingUtils.parse(content), EShallowEntityType.METHOD)) {
				int length = method.getEndLine() - method.getStartLine() + 1;
				if (length > MAX_METHOD_LENGTH) {
					findings.add(create("Method Length", "Structure", "Method " + method.getName() + " has " + length
							+ " lines, more than " + MAX_METHOD_LENGTH, new TextRegionLocation(uniformPath, uniformPath,
									-1, -1, method.getStartLine(), method.getEndLine()), ETrafficLightColor.YELLOW,
							method.getText()));
				}
			}
		}
		return findings;
	}

	/** Returns the location of a line. */
	private static TextRegionLocation lineLocation(String uniformPath, int line) {
		return new TextRegionLocation(uniformPath, uniformPath, -1, -1, line, line);
	}

	/** Creates a finding; the text of its line is kept as property "line" for tracking. */
	private static DetachedFinding create(String group, String category, String message, ElementLocation location,
			ETrafficLightColor assessment, String lineText) {
		DetachedFinding finding = new DetachedFinding(group, category, message, location);
		finding.setTypeId(category.toLowerCase() + "-" + group.toLowerCase().replace(' ', '-'));
		finding.setAssessment(assessment);
		finding.setProperty(FindingTracker.LINE_PROPERTY, lineText.trim());
		return finding;
	}
}
