/*
 * Turns a list of findings into a CSV download. createFindingsExportDownload writes a header row
 * and then one row per finding, ending in a link built from the base URL, the project id and the
 * finding id. The text is then wrapped in a text/csv response that the client is offered as an
 * attachment.
 */
package com.melnevo.index.findings.calculation;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.List;

import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** The download formats of finding lists. */
public enum EFindingsExportFormat {

	/** Comma separated values, one finding a line, with a link to the finding. */
	CSV;

	/** Returns the download of the findings, named after the project. */
	public Response createFindingsExportDownload(List<TrackedFinding> findings, String baseUrl, String projectId) {
		StringWriter writer = new StringWriter();
		// Try-with-resources closes the CSV writer, which flushes all rows into the StringWriter
		// before the return reads its text.
		try (CsvListWriter csv = new CsvListWriter(writer, CsvPreference.STANDARD_PREFERENCE)) {
			csv.write("Id", "Category", "Group", "Message", "Location", "Assessment", "Link");
			for (TrackedFinding finding : findings) {
				// For base URL B, project p and finding id 7, the link column is
				// B/findings.html#details/p/?id=7.
				csv.write(finding.getId(), finding.getCategoryName(), finding.getGroupName(), finding.getMessage(),
						finding.getLocationString(), finding.getAssessment(), baseUrl + "/findings.html#details/"
								+ projectId + "/?id=" + finding.getId());
			}
		} catch (IOException e) {
			// Rethrown unchecked because the method declares no checked exceptions.
			throw new UncheckedIOException(e);
		}
		// The project id goes into the file name, so project p downloads as findings-p.csv.
		return Response.ok(writer.toString(), "text/csv")
				.header("Content-Disposition", "attachment; filename=\"findings-" + projectId + ".csv\"").build();
	}
}
