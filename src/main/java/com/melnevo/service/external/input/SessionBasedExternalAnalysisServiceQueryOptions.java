package com.melnevo.service.external.input;

import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * The method parameters for session-based external analysis services.
 */
public class SessionBasedExternalAnalysisServiceQueryOptions extends ExternalUploadServiceQueryOptions {

	/**
	 * Default value of an upload message
	 */
	public static final String DEFAULT_MESSAGE = "External analysis data upload";

	/**
	 * Name of the partition parameter.
	 */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/**
	 * Name of the message parameter.
	 */
	public static final String MESSAGE_PARAMETER_NAME = "message";

	/**
	 * Name of the parameter to specify whether external results should be imported at the same timestamp as the last
	 * commit.
	 */
	public static final String MOVE_TO_LAST_COMMIT_PARAMETER_NAME = "movetolastcommit";

	/**
	 * Description for the message parameter.
	 */
	public static final String MESSAGE_PARAMETER_DESCRIPTION = "A message that describes the external analysis, similar to a commit message.";

	/**
	 * Description for the partition parameter.
	 */
	public static final String PARTITION_PARAMETER_DESCRIPTION = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions.";

	/**
	 * The upload message of this upload.
	 */
	@Parameter(description = MESSAGE_PARAMETER_DESCRIPTION)
	@DefaultValue(DEFAULT_MESSAGE)
	@QueryParam(MESSAGE_PARAMETER_NAME)
	private String uploadMessage;

	/**
	 * The partition of this upload.
	 */
	@Parameter(description = PARTITION_PARAMETER_DESCRIPTION)
	@QueryParam(PARTITION_PARAMETER_NAME)
	private String partition;

	/**
	 * Whether the external results should be imported at the same timestamp as the last commit.
	 */
	@Parameter(description = "Whether to move the upload timestamp to right after the last commit.")
	@QueryParam(MOVE_TO_LAST_COMMIT_PARAMETER_NAME)
	private boolean moveToLastCommit;

	/**
	 * Create new parameter bean for session based services.
	 */
	public SessionBasedExternalAnalysisServiceQueryOptions(ExternalUploadServiceQueryOptions parent,
			String uploadMessage, String partition, boolean moveToLastCommit) {
		// Copies the common upload options from parent. The three session values are taken as
		// given, with no default applied, so a null message stays null here.
		super(parent);
		this.uploadMessage = uploadMessage;
		this.partition = partition;
		this.moveToLastCommit = moveToLastCommit;
	}

	/**
	 * Creates an empty parameter bean.
	 */
	public SessionBasedExternalAnalysisServiceQueryOptions() {
	}

	/**
	 * Returns the message given as parameter.
	 */
	public String getUploadMessage() {
		// When bound from the query, this is never null, because @DefaultValue supplies
		// DEFAULT_MESSAGE. Through the constructor or setter it may be null.
		return uploadMessage;
	}

	/**
	 * Returns the partition given as parameter.
	 */
	public String getPartition() {
		// Null when the query parameter is absent. Creating a session requires it, but requests
		// into an existing session may omit it.
		return partition;
	}

	/**
	 * Whether to move the upload timestamp to the last commit.
	 */
	public boolean isMoveToLastCommit() {
		// False when the query parameter is absent.
		return moveToLastCommit;
	}

	/**
	 * Sets the message for this upload.
	 */
	public void setUploadMessage(String uploadMessage) {
		this.uploadMessage = uploadMessage;
	}

	/**
	 * Sets the partition for this upload.
	 */
	public void setPartition(String partition) {
		this.partition = partition;
	}
}
