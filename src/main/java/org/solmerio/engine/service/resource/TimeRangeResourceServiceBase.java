/*
 * Turns start, end and length query options into a pair of resolved commits. createTimeRange
 * supplies the default branch name and the commit descriptor index to resolveTimeRange. It then
 * rejects any range whose end timestamp lies before its start. Subclasses call createTimeRange and
 * use the resulting start and end commits.
 */
package org.solmerio.engine.service.resource;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;

/** Base class for resource services that need to resolve a time range from both timestamps/branches or length. */
public abstract class TimeRangeResourceServiceBase extends ApiBase {

	/** Resolves the time range from the passed parameters. */
	protected TimeRange createTimeRange(TimeRangeResourceServiceQueryOptions parameters) throws StorageException {
		// The commit descriptor index is opened with a null history option and is only used to
		// resolve unresolved descriptors.
		TimeRange range = TimeRange.resolveTimeRange(
				parameters.getStart(),
				parameters.getEnd(),
				parameters.getLength(),
				getDefaultBranchName(),
				openProjectIndex(CommitDescriptorIndex.class, null)
		);
		// Equal timestamps pass, so a zero-length range is allowed; only an end strictly before
		// the start is rejected with HTTP 400.
		if (range.getEnd().getTimestamp() < range.getStart().getTimestamp()) {
			throw new BadRequestException("t2 ("
					+ range.getEnd().getTimestamp()
					+ ") must be greater or equal than "
					+ TimeRangeResourceServiceQueryOptions.FIRST_TIMESTAMP_PARAMETER_NAME
					+ "("
					+ range.getStart().getTimestamp()
					+ ").");
		}
		return range;
	}

	/** Represents a time range that has been resolved from the query parameters passed by the service. */
	protected static class TimeRange {
		private final CommitDescriptor start;
		private final CommitDescriptor end;

		private TimeRange(CommitDescriptor start, CommitDescriptor end) {
			this.start = start;
			this.end = end;
		}

		public CommitDescriptor getStart() {
			return start;
		}

		public CommitDescriptor getEnd() {
			return end;
		}

		/** Converts the passed query parameters into a legal {@link TimeRange}. */
		private static TimeRange resolveTimeRange(UnresolvedCommitDescriptor start,
												  UnresolvedCommitDescriptor end,
												  long maxMillis,
												  String defaultBranchName,
												  CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
			CommitDescriptor startCommit;
			CommitDescriptor endCommit;

			// Without a start, a length is required. The query options default the length to -1,
			// so an omitted max-milliseconds fails here, while 0 is accepted.
			if (start == null) {
				if (maxMillis < 0) {
					throw new BadRequestException(
							"Either " + TimeRangeResourceServiceQueryOptions.FIRST_TIMESTAMP_PARAMETER_NAME
									+ " or " + TimeRangeResourceServiceQueryOptions.LENGTH_PARAMETER_NAME + " must be given."
					);
				} else {
					if (end != null) {
						endCommit = UnresolvedCommitDescriptorUtils.resolve(end, () -> commitDescriptorIndex);
					} else {
						// With no end, the range ends now on the default branch. For example, a
						// length of 3600000 gives an end of now and a start of now minus 3600000.
						endCommit = new CommitDescriptor(defaultBranchName, System.currentTimeMillis());
					}
					// The start commit always takes the branch of the end commit, even when the
					// end was resolved from an explicit descriptor.
					startCommit = new CommitDescriptor(endCommit.getBranchName(), endCommit.getTimestamp() - maxMillis);
				}

			} else {
				// Once a start is given, the length parameter is ignored completely.
				startCommit = UnresolvedCommitDescriptorUtils.resolve(start, () -> commitDescriptorIndex);
				endCommit = end != null ?
						UnresolvedCommitDescriptorUtils.resolve(end, () -> commitDescriptorIndex) :
						new CommitDescriptor(start.getBranchName(), System.currentTimeMillis());
			}
			return new TimeRange(startCommit, endCommit);
		}
	}
}
