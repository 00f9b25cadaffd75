package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A POJO used by services implementing {@link TimeRangeResourceServiceBase}. */
public class TimeRangeResourceServiceQueryOptions {

	/**
	 * These names are the public query parameter names and also appear in error messages. Renaming
	 * them changes the API.
	 */
	public static final String FIRST_TIMESTAMP_PARAMETER_NAME = "t1";
	public static final String SECOND_TIMESTAMP_PARAMETER_NAME = "t2";
	/**
	 * The length defaults to -1. The range logic treats any negative value as "no length" and uses
	 * it only when no start is given.
	 */
	public static final String LENGTH_PARAMETER_NAME = "max-milliseconds";

	/** Timestamp of start commit, defaults to none. */
	@Parameter(description = "Range start timestamp")
	@QueryParam(FIRST_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor start;

	/** Timestamp of end commit, defaults to most recent. */
	@Parameter(description = "Range end timestamp")
	@QueryParam(SECOND_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor end;

	/** Length of time range in milliseconds, defaults to -1. */
	@Parameter(description = "Range duration in milliseconds")
	@QueryParam(LENGTH_PARAMETER_NAME)
	@DefaultValue("-1")
	private long length;
	/**
	 * The uniform path that determines the part of the project that should be considered when computing the delta. If
	 * empty, the whole project is used.
	 */
	@Parameter(description = "Uniform path to retrieve metric delta for", required = true, allowEmptyValue = true)
	@QueryParam("uniform-path")
	private UniformPath uniformPath;

	/** Default constructor for JAX-RS bean. */
	public TimeRangeResourceServiceQueryOptions() {
		// Default constructor for JAX-RS bean.
	}

	/** Creates the options from the given values. */
	public TimeRangeResourceServiceQueryOptions(UnresolvedCommitDescriptor start, UnresolvedCommitDescriptor end, long length, UniformPath uniformPath) {
		this.start = start;
		this.end = end;
		this.length = length;
		this.uniformPath = uniformPath;
	}

	/** Represents time from which timestamps are considered. */
	public UnresolvedCommitDescriptor getStart() {
		return start;
	}

	/** Represents time up to which timestamps are considered. */
	public UnresolvedCommitDescriptor getEnd() {
		return end;
	}

	/** The length of the time range to consider. Only considered when {@link #getStart()} is null. */
	public long getLength() {
		return length;
	}

	/** The uniform path that determines the considered part of the project. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}
}
