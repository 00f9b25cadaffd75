/*
 * Holds the format and optional path prefix of a report upload on top of the inherited session
 * options. It is filled either from query parameters or by copying a parent options object.
 */
package com.melnevo.service.upload;

import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.EReportFormat;

/**
 * Query parameters for {@link ExternalReportUploadService}.
 */
public class ExternalReportUploadServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	public static final String FORMAT_PARAMETER_NAME = "format";
	/**
	 * pathPrefix stays null when this parameter is absent, and the upload service then sets no
	 * prefix on the parser.
	 */
	public static final String PATH_PREFIX_PARAMETER_NAME = "path-prefix";

	/** The format of the uploaded report. */
	@Parameter(description = "The format of the uploaded report.", required = true)
	@QueryParam(FORMAT_PARAMETER_NAME)
	private EReportFormat format;

	/** The path prefix for the uploaded test artifacts. */
	@Parameter(description = "The path prefix for the uploaded test artifacts.")
	@QueryParam(PATH_PREFIX_PARAMETER_NAME)
	private String pathPrefix;

	/**
	 * Builds options from existing session options by copying their upload message, partition and
	 * move-to-last-commit flag, then adds the format and prefix.
	 */
	public ExternalReportUploadServiceQueryOptions(SessionBasedExternalAnalysisServiceQueryOptions parent,
												   EReportFormat format, String pathPrefix) {
		super(parent, parent.getUploadMessage(), parent.getPartition(), parent.isMoveToLastCommit());
		this.format = format;
		this.pathPrefix = pathPrefix;
	}

	/**
	 * Creates an object of this query parameters.
	 */
	public ExternalReportUploadServiceQueryOptions() {
	}

	/** Getter. */
	public EReportFormat getFormat() {
		return format;
	}

	/** Getter. */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** Setter. */
	public void setFormat(EReportFormat format) {
		this.format = format;
	}

	/** Setter. */
	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = pathPrefix;
	}

}
