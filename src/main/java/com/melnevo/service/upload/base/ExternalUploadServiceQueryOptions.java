package com.melnevo.service.upload.base;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/** Base class for query options of {@link ExternalUploadServiceBase}. */
public class ExternalUploadServiceQueryOptions {

	/** Name of the `revision` query param. */
	public static final String REVISION_PARAMETER_NAME = "revision";

	/** Name of the `repository` query param. */
	public static final String REPOSITORY_PARAMETER_NAME = "repository";
	
	/**
	 * Annotation attributes require compile-time constants, so these descriptions are static final
	 * strings.
	 */
	private static final String REVISION_PARAMETER_DESCRIPTION = "This parameter allows to pass a revision instead of a timestamp.";
	private static final String REPOSITORY_PARAMETER_DESCRIPTION = "This parameter allows to pass a repository name";

	/** The commit or timestamp to which the data belongs. */
	@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
	@QueryParam("t")
	private UnresolvedCommitDescriptor commit;

	/** The revision to which the data belongs. */
	@Parameter(description = REVISION_PARAMETER_DESCRIPTION)
	@QueryParam(REVISION_PARAMETER_NAME)
	private String revision;

	/**
	 * The repository in melnevo to which the revision belongs
	 */
	@Parameter(description = REPOSITORY_PARAMETER_DESCRIPTION)
	@QueryParam(REPOSITORY_PARAMETER_NAME)
	private String repository;

	/** Copies the values of the given options. */
	public ExternalUploadServiceQueryOptions(ExternalUploadServiceQueryOptions other) {
		// A shallow copy: the same UnresolvedCommitDescriptor instance is shared with the source
		// options.
		this.commit = other.getCommit();
		this.revision = other.getRevision();
		this.repository = other.getRepository();
	}

	/** Needed for jersey reflection magic. */
	@SuppressWarnings("unused")
	public ExternalUploadServiceQueryOptions() {
		// empty constructor used solely by JaxRS to instantiate this class
	}

	/** Returns the {@link #commit}. */
	public UnresolvedCommitDescriptor getCommit() {
		// Null when neither "t" nor a legacy form parameter supplied a commit.
		// ExternalUploadServiceBase then falls back to the current time.
		return commit;
	}

	/** Returns the {@link #revision}. */
	public String getRevision() {
		// The revision parameter, when non-null, takes precedence over the commit in
		// ExternalUploadServiceBase.
		return revision;
	}

	/** Returns the {@link #repository}. */
	public String getRepository() {
		return repository;
	}

	/** Sets the {@link #commit}. */
	public void setCommit(UnresolvedCommitDescriptor commit) {
		this.commit = commit;
	}

	/** Sets the {@link #revision}. */
	public void setRevision(String revision) {
		this.revision = revision;
	}

	/** Sets the {@link #repository}. */
	public void setRepository(String repository) {
		this.repository = repository;
	}
}
