/*
 * Checks uploaded non-code metric entries and turns each into a metrics import info under the
 * non-code prefix of uniform paths. It adds the three values "content", "time" and "assessment" to
 * the infos of the base class. The first failed check throws and stops the loop, leaving earlier
 * entries' infos in place.
 */
package com.melnevo.index.report.generic;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Parses uploaded non-code metrics (see {@link NonCodeMetricsEntry}) into metric infos of their paths below the
 * non-code root, with the values "content", "time" and "assessment".
 */
public class GenericNonCodeMetricsParser extends GenericReportParserBase {

	/** Parses the entries. */
	public void parse(List<NonCodeMetricsEntry> entries) throws ReportParserException {
		for (NonCodeMetricsEntry entry : entries) {
			// A path that is null or only whitespace is rejected.
			check(entry.path != null && !entry.path.trim().isEmpty(), "A non-code metric without path was given.");
			// A NaN time also fails this check, since NaN >= 0 is false.
			check(entry.time >= 0, "The time of " + entry.path + " must not be negative.");
			// An empty assessment map passes; a null or negative count fails.
			check(entry.assessment.values().stream().allMatch(count -> count != null && count >= 0),
					"The assessment counts of " + entry.path + " must not be negative.");
			PairList<String, Serializable> metrics = new PairList<>();
			metrics.add("content", entry.content);
			metrics.add("time", entry.time);
			// The counts are copied into a LinkedHashMap, a concrete serializable map that keeps
			// their order, because the PairList values must be Serializable.
			metrics.add("assessment", new LinkedHashMap<>(entry.assessment));
			// The path is trimmed and placed under the non-code prefix with a slash, so " builds "
			// becomes the prefix followed by "/builds".
			infos.addInfo(new ExternalAnalysisImportInfoMetrics(new UniformPath(UniformPath.EType.NON_CODE.getPrefix() + "/"
					+ entry.path.trim()).toString(), metrics));
		}
	}
}
