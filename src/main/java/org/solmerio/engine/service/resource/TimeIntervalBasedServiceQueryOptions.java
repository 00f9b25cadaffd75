/*
 * JAX-RS fills baseline and end from the query parameters of the same names, converting each text
 * into an UnresolvedCommitDescriptor. The resolve methods then turn them into CommitDescriptors
 * through the given index opener. The baseline text defaults to "1" when absent, while end has no
 * default.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils.ICommitDescriptorIndexOpener;

/** The baseline and end commit of a service that works on a time interval. */
public class TimeIntervalBasedServiceQueryOptions {

	/** The baseline; without one, the interval starts at the beginning of the history (time 1). */
	@QueryParam("baseline")
	@DefaultValue("1")
	@Parameter(description = "The baseline commit (exclusive): changes after it are considered.")
	private UnresolvedCommitDescriptor baseline;

	/** The end; without one, the head of the default branch. */
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive), defaults to the head of the default branch.")
	private UnresolvedCommitDescriptor end;

	/** Resolves the baseline commit. */
	public CommitDescriptor resolveBaselineCommit(ICommitDescriptorIndexOpener indexOpener) throws StorageException {
		// A missing baseline parameter arrives here as the descriptor parsed from "1", not as
		// null.
		return UnresolvedCommitDescriptorUtils.resolve(baseline, indexOpener);
	}

	/** Resolves the end commit; without an end, the head of the default branch. */
	public CommitDescriptor resolveEndCommit(ICommitDescriptorIndexOpener indexOpener) throws StorageException {
		// The field is null when the end parameter is absent and is handed to resolve as null.
		return UnresolvedCommitDescriptorUtils.resolve(end, indexOpener);
	}
}
