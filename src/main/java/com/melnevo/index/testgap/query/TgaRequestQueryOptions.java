/*
 * Holds the path and mode flags of a test gap request, read from query parameters. Path requests
 * read the path, and they read the two flags that TgaRequestBase uses to build the assessor. The
 * execution-only flag also triggers the check that the baseline and the end coincide.
 */
package com.melnevo.index.testgap.query;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/** The path and the kind of a test gap request. */
public class TgaRequestQueryOptions {

	/** The uniform path whose methods are analysed; empty for the whole project. */
	@QueryParam("uniform-path")
	@DefaultValue("")
	@Parameter(description = "The uniform path whose methods are analysed; empty for the whole project.")
	private String uniformPath;

	/** Whether only the execution of the methods is of interest, not their changes. */
	@QueryParam("execution-only")
	@Parameter(description = "Whether only the execution of methods is shown (baseline and end must then be equal).")
	private boolean executionOnly;

	/** Whether only the changes of the methods are of interest, not their execution. */
	@QueryParam("churn")
	@Parameter(description = "Whether only the changes of methods are shown, whatever their execution.")
	private boolean churn;

	/** Returns whether only the changes of the methods are of interest. */
	public boolean isChurn() {
		return churn;
	}

	/** Returns the uniform path whose methods are analysed; empty for the whole project. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns whether only the execution of the methods is of interest. */
	public boolean isExecutionOnly() {
		return executionOnly;
	}
}
