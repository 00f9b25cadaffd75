// Stand-in for the analysis engine's factory of report parsers: the engine parses many report formats; this build
// parses two, Checkstyle's XML findings report (CheckstyleReportParser) and testwise coverage
// (TestwiseCoverageReportParser).
package com.melnevo.index.report;

import com.melnevo.index.report.parser.IReportParser;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.EReportFormat;

/** Creates the parser of a report format. */
public class ReportParserFactory {

	/** Returns a new parser of the format. */
	public static IReportParser createParser(EReportFormat format) {
		if (format == EReportFormat.CHECKSTYLE) {
			return new CheckstyleReportParser();
		}
		if (format == EReportFormat.TESTWISE_COVERAGE) {
			return new TestwiseCoverageReportParser();
		}
		throw new BadRequestException("Upload format is not supported by Melnevo: " + format);
	}
}
