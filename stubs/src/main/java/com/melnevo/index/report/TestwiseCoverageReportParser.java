// Stand-in for the analysis engine's parser of testwise coverage reports: it reads the JSON report of the tests of one
// run (each with its uniform path, source path, content, duration, result, message and the lines it covered per
// file) into the tests and the union of their line coverage per file.
package com.melnevo.index.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parses a testwise coverage report: <code>{"tests": [{"uniformPath": "com/a/ATest/testA", "sourcePath": "...",
 * "content": "...", "duration": 0.5, "result": "PASSED", "message": "...", "paths": [{"path": "src", "files":
 * [{"fileName": "A.java", "coveredLines": "2-4,7"}]}]}]}</code>. Only the uniform path is required of a test.
 */
public class TestwiseCoverageReportParser implements IReportParser {

	/** {@inheritDoc} */
	@Override
	public void init(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			PathLookupIndex pathLookupIndex, TypeIndex typeIndex, ExternalFindingsGroupDescriptionIndex descriptionIndex) {
		// The report names the files by their uniform paths; nothing is resolved.
	}

	/** {@inheritDoc} */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile profile, String project) {
		// Testwise coverage needs no analysis or tool.
	}

	/** Returns the line coverage of each file: the union of the lines the tests covered. */
	@Override
	public ExternalAnalysisImportInfos parseReport(String report) throws ReportParserException {
		Map<String, TreeSet<Integer>> lines = new TreeMap<>();
		for (TestCoverage test : parseTests(report)) {
			test.coveredLines.forEach((path, covered) -> lines.computeIfAbsent(path, key -> new TreeSet<>()).addAll(covered));
		}
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		lines.forEach((path, covered) -> {
			LineCoverageInfo coverage = new LineCoverageInfo(0, true);
			coverage.addLineCoverage(covered, ELineCoverage.FULLY_COVERED);
			infos.addInfo(new ExternalAnalysisImportInfoLineCoverage(path, coverage));
		});
		return infos;
	}

	/** Returns the tests of the report. */
	public List<TestCoverage> parseTests(String report) throws ReportParserException {
		JsonNode tests;
		try {
			tests = new ObjectMapper().readTree(report).get("tests");
		} catch (IOException e) {
			throw new ReportParserException("The testwise coverage report is no valid JSON: " + e.getMessage());
		}
		if (tests == null || !tests.isArray()) {
			throw new ReportParserException("The testwise coverage report has no list of tests");
		}
		List<TestCoverage> result = new ArrayList<>();
		for (JsonNode test : tests) {
			if (!test.hasNonNull("uniformPath")) {
				throw new ReportParserException("A test of the testwise coverage report has no uniform path");
			}
			TestCoverage coverage = new TestCoverage(test.get("uniformPath").asText(), test.path("sourcePath").asText(null),
					test.path("content").asText(null), test.path("duration").asDouble(0),
					parseResult(test.path("result").asText("PASSED")), test.path("message").asText(null));
			for (JsonNode path : test.path("paths")) {
				for (JsonNode file : path.path("files")) {
					String folder = path.path("path").asText("");
					String uniformPath = (folder.isEmpty() ? "" : folder + "/") + file.path("fileName").asText();
					coverage.coveredLines.put(uniformPath, parseLines(file.path("coveredLines").asText("")));
				}
			}
			result.add(coverage);
		}
		return result;
	}

	/** Returns the result of the name. */
	private static ETestExecutionResult parseResult(String name) throws ReportParserException {
		try {
			return ETestExecutionResult.valueOf(name);
		} catch (IllegalArgumentException e) {
			throw new ReportParserException("Unknown test result in the testwise coverage report: " + name);
		}
	}

	/** Returns the lines of a list like "2-4,7". */
	private static TreeSet<Integer> parseLines(String text) throws ReportParserException {
		TreeSet<Integer> lines = new TreeSet<>();
		for (String range : text.split(",")) {
			if (range.isBlank()) {
				continue;
			}
			String[] bounds = range.trim().split("-");
			try {
				int start = Integer.parseInt(bounds[0].trim());
				int end = Integer.parseInt(bounds[bounds.length - 1].trim());
				for (int line = start; line <= end; line++) {
					lines.add(line);
				}
			} catch (NumberFormatException e) {
				throw new ReportParserException("Invalid covered lines in the testwise coverage report: " + range);
			}
		}
		return lines;
	}

	/** A test of the report. */
	public static class TestCoverage {

		/** The uniform path of the test. */
		public final String uniformPath;

		/** The path of the test's source file, or null. */
		public final String sourcePath;

		/** The content of the test, or null. */
		public final String content;

		/** The duration in seconds. */
		public final double durationSeconds;

		/** The result. */
		public final ETestExecutionResult result;

		/** The message, or null. */
		public final String message;

		/** The covered lines by the uniform path of their file. */
		public final Map<String, TreeSet<Integer>> coveredLines = new TreeMap<>();

		/** Constructor. */
		public TestCoverage(String uniformPath, String sourcePath, String content, double durationSeconds,
				ETestExecutionResult result, String message) {
			this.uniformPath = uniformPath;
			this.sourcePath = sourcePath;
			this.content = content;
			this.durationSeconds = durationSeconds;
			this.result = result;
			this.message = message;
		}
	}
}
