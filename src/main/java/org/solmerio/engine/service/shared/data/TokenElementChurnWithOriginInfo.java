/*
 * Extends a churn entry with the path and commit the element was moved or copied from. Ordering
 * still uses only the path and change type from the parent, so two entries that differ only in
 * origin compare as equal.
 */
package org.solmerio.engine.service.shared.data;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An element that was moved or copied between two commits, with the path and commit it came from. */
public class TokenElementChurnWithOriginInfo extends TokenElementChurnInfo {

	/** The path the element came from. */
	@JsonProperty("originPath")
	private final String originPath;

	/** The commit the element came from. */
	@JsonProperty("originCommit")
	private final CommitDescriptor originCommit;

	/** Constructor. */
	public TokenElementChurnWithOriginInfo(String uniformPath, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		// The parent keeps path and change type; this class adds only the two origin fields, both
		// stored as given.
		super(uniformPath, changeType);
		this.originPath = originPath;
		this.originCommit = originCommit;
	}
}
