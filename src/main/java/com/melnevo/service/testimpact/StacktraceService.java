/*
 * REST endpoint that finds one test execution by partition and uniform path at a chosen commit and
 * parses its failure message into a Stacktrace. Frames are resolved against the project's path
 * lookup index. A missing execution or a missing message each ends in 404, and a message that
 * cannot be parsed is logged and ends in 500.
 */
package com.melnevo.service.testimpact;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.stacktrace.StacktraceParserFacade;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that returns the stacktrace of a failed test execution
 */
@Path("api/projects/{project}/impacted-tests/stacktrace")
public class StacktraceService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	static final String PARTITION_PARAMETER_DESCRIPTION = "This parameter must be set to the partition in which the test was uploaded.";

	/**
	 * Gets the stacktrace of a test execution at a given path
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get stacktrace of failed test execution", description = "Retrieves the stacktrace of the failed test execution at a given uniform path.", tags = "Test Execution")
	@ApiResponse(responseCode = "404", description = "Test execution could not be found or it did not contain a stacktrace.")
	public Stacktrace getStacktrace(
			@Parameter(description = "Uniform path to retrieve the stacktrace for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = PARTITION_PARAMETER_DESCRIPTION, required = true) @QueryParam("partition") String partition,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Without a "t" value this resolves the default history option; the same option is reused
		// for both indexes below so they describe one point in time.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TestExecutionIndex testExecutionIndex = openProjectIndex(
				TestExecutionIndex.class, historyAccessOption);

		// The lookup needs both partition and path; the same path uploaded to another partition is
		// not found here.
		TestExecutionWithPartition testExecutionWithPartition = testExecutionIndex.getTestExecution(partition, uniformPath);
		if (testExecutionWithPartition == null) {
			throw new NotFoundException(
					"Test execution for partition " + partition + " at " + uniformPath + " could not be found.");
		}

		// The message of the execution is what gets parsed as the stacktrace text; an execution
		// without one is reported as not found.
		Optional<String> failureMessage = testExecutionWithPartition.getTestExecution().getMessage();
		if (!failureMessage.isPresent()) {
			throw new NotFoundException(
					"Test execution for partition " + partition + " at " + uniformPath + " does not contain a stacktrace.");
		}

		// Used by the parser to map frames of the stacktrace onto uniform paths of the project.
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);

		try {
			return StacktraceParserFacade.parseStacktraceWithUniformPath(failureMessage.get(), pathLookupIndex);
		} catch (StacktraceParser.StacktraceParserException e) {
			LOGGER.error("Could not parse the stacktrace for the test execution at {}.", uniformPath, e);
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}
}
