/*
 * Collects the older query parameters t1, t2 and max-milliseconds for time range requests and
 * converts them into TimeRangeResourceServiceQueryOptions. The uniform path is not a query
 * parameter and is set separately by the caller.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Legacy parameters for time range queries via query_param (e.g. {@code /element-churn?t1=...}).
 */
public class LegacyTimeRangeResourceServiceQueryOptions {

	@Parameter(description = "Range start timestamp")
	@QueryParam("t1")
	private UnresolvedCommitDescriptor start;

	@Parameter(description = "Range end timestamp")
	@QueryParam("t2")
	private UnresolvedCommitDescriptor end;

	@Parameter(description = "Range duration in milliseconds")
	@QueryParam("max-milliseconds")
	@DefaultValue("-1")
	private long length;

	/**
	 * Carries no query annotation, so it stays null until setUniformPath is called. setUniformPath
	 * must therefore be called before toTimeRangeQueryOptions, or the converted options carry a
	 * null path.
	 */
	private UniformPath uniformPath;

	/** Converts this object into an equivalent {@link TimeRangeResourceServiceQueryOptions} instance. */
	public TimeRangeResourceServiceQueryOptions toTimeRangeQueryOptions() {
		return new TimeRangeResourceServiceQueryOptions(start, end, length, uniformPath);
	}

	public UniformPath getUniformPath() {
		return uniformPath;
	}

	public void setUniformPath(UniformPath uniformPath) {
		this.uniformPath = uniformPath;
	}
}
