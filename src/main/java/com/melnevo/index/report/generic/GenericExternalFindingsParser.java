/*
 * Checks uploaded findings and turns them into one findings import info per file. Each file is
 * resolved to a project file through findFile. Each finding must have a described custom type that
 * is not switched off, and lines within the file. Groups, messages and assessments come from the
 * description index set by init. The first failed check throws a ReportParserException and ends
 * the parse.
 */
package com.melnevo.index.report.generic;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.report.generic.ExternalFindingFileData.ExternalFindingData;
import com.melnevo.index.report.parser.ReportParserException;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Parses uploaded findings (see {@link ExternalFindingFileData}): each file must be a file of the project, each
 * finding of a described custom type, within the lines of its file.
 */
public class GenericExternalFindingsParser extends GenericReportParserBase {

	/** The group of findings whose type is in no external group. */
	private static final String DEFAULT_GROUP = "External findings";

	/** Parses the findings of the files into findings import infos. */
	public void parseReport(List<ExternalFindingFileData> files) throws ReportParserException, StorageException {
		// Files are handled in the order given. If a later file fails, the infos already added for
		// earlier files stay in infos.
		for (ExternalFindingFileData file : files) {
			check(file.path != null, "A file without path was given.");
			TokenElementInfo element = findFile(file.path)
					.orElseThrow(() -> new ReportParserException("File " + file.path + " is not in the project."));
			// The limit of -1 keeps trailing empty parts: "a\nb" counts 2 lines, "a\nb\n" counts 3
			// and "" counts 1.
			int lineCount = element.getText().split("\n", -1).length;
			List<DetachedFinding> findings = new ArrayList<>();
			for (ExternalFindingData data : file.findings) {
				findings.add(createFinding(element.getUniformPath(), lineCount, data));
			}
			// One info is added per file, even when its findings list is empty.
			infos.addInfo(new ExternalAnalysisImportInfoFindings(element.getUniformPath(), findings));
		}
	}

	/** Creates the finding of the data in the file. */
	private DetachedFinding createFinding(String uniformPath, int lineCount, ExternalFindingData data)
			throws ReportParserException, StorageException {
		// Only descriptions of the custom tool are looked up, so a type id known only under
		// another tool counts as unknown.
		ExternalFindingsDescription description = descriptionIndex.getDescription(data.findingTypeId,
				EAnalysisTool.CUSTOM);
		check(description != null, "Unknown finding type id '" + data.findingTypeId
				+ "'. Create an external findings description for it first.");
		check(description.getEnablement() != EFindingEnablement.OFF,
				"Findings of type '" + data.findingTypeId + "' are switched off.");
		// Lines must satisfy 1 <= start <= end <= lineCount. For example, with 10 lines, 3-12
		// fails, 0-2 fails and 5-4 fails.
		check(data.startLine >= 1 && data.startLine <= data.endLine && data.endLine <= lineCount,
				"Lines " + data.startLine + "-" + data.endLine + " are not within the " + lineCount + " lines of "
						+ uniformPath + ".");
		String group = DEFAULT_GROUP;
		// Every group is scanned. If several contain the type id, the last one wins; if none does,
		// the finding falls into DEFAULT_GROUP.
		for (ExternalAnalysisGroup candidate : descriptionIndex.getGroups(EAnalysisTool.CUSTOM)) {
			if (candidate.contains(data.findingTypeId)) {
				group = candidate.getGroupName();
			}
		}
		// A null message falls back to the description's name, which is also used as the category.
		String message = data.message == null ? description.getName() : data.message;
		DetachedFinding finding = new DetachedFinding(group, description.getName(), message,
				new TextRegionLocation(uniformPath, uniformPath, -1, -1, data.startLine, data.endLine));
		finding.setTypeId(data.findingTypeId);
		// Only the RED enablement gives a red finding; every other enablement that passed the OFF
		// check gives yellow.
		if (description.getEnablement() == EFindingEnablement.RED) {
			finding.setAssessment(ETrafficLightColor.RED);
		} else {
			finding.setAssessment(ETrafficLightColor.YELLOW);
		}
		return finding;
	}
}
