/*
 * Reads the issue named by a test gap request from query parameters. Both the current and the
 * legacy parameter name are accepted. "[no-issue]" is treated as if no issue were given, and the
 * result decides whether an issue request or a path request is built.
 */
package com.melnevo.index.testgap.query;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.QueryParam;

/** The issue parameters of a test gap request: the issue whose changes are analysed instead of a path. */
public class IssueTgaParameters {

	/** The id of the issue; none for a request of a path. */
	@QueryParam("issue-id")
	@Parameter(description = "The issue whose changes are analysed instead of the uniform path.")
	private String issueId;

	/** The id of the issue, as the legacy badge names it. */
	@QueryParam("issueId")
	@Parameter(hidden = true)
	private String legacyIssueId;

	/** Returns the id of the issue, or null if none is given ("[no-issue]" names none). */
	public String getIssueId() {
		// The current name wins when both are present. For example, issue-id=A and issueId=B give
		// A, while only issueId=B gives B.
		String id = issueId == null ? legacyIssueId : issueId;
		// The marker is checked after choosing between the two names, so it turns off the issue
		// under either name.
		if ("[no-issue]".equals(id)) {
			return null;
		}
		return id;
	}
}
