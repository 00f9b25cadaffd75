/*
 * Extends a detached finding with what is needed to follow it through history: a stable id, the
 * commit it first appeared in, an optional commit it disappeared in and an optional findings index
 * partition. The constructor takes all data of an existing finding and stamps it with the id and
 * birth commit. The death commit is set later, which turns isAlive false. The nested comparator
 * gives a fixed order by location, message and id.
 */
package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A finding tracked across the commits of a branch: it keeps its id from the commit it appeared in
 * (birth) to the commit it disappeared in (death, null while alive).
 */
public class TrackedFinding extends DetachedFinding {

	/** The id, stable across commits. */
	private String id;

	/** The commit the finding appeared in. */
	private CommitDescriptor birthCommit;

	/** The commit the finding disappeared in, or null while it is alive. */
	private CommitDescriptor deathCommit;

	/** The partition of the findings index the finding was uploaded to, or null for the analysis' own findings. */
	private String findingIndexPartition;

	/** Constructor for JSON. */
	protected TrackedFinding() {
		// set through fields
	}

	/** Constructor. */
	public TrackedFinding(String id, DetachedFinding finding, CommitDescriptor birthCommit) {
		// The base constructor takes only group, category, message and location, so type id,
		// assessment and properties are copied in the following steps. The properties are added
		// with putAll into the map returned by getProperties.
		super(finding.getGroupName(), finding.getCategoryName(), finding.getMessage(), finding.getLocation());
		setTypeId(finding.getTypeId());
		setAssessment(finding.getAssessment());
		getProperties().putAll(finding.getProperties());
		this.id = id;
		this.birthCommit = birthCommit;
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the commit the finding appeared in. */
	public CommitDescriptor getBirthCommit() {
		return birthCommit;
	}

	/** Returns the commit the finding disappeared in, or null. */
	public CommitDescriptor getDeathCommit() {
		return deathCommit;
	}

	/** Sets the commit the finding disappeared in. */
	public void setDeathCommit(CommitDescriptor deathCommit) {
		this.deathCommit = deathCommit;
	}

	/** Returns the partition the finding was uploaded to, or null for the analysis' own findings. */
	public String getFindingIndexPartition() {
		return findingIndexPartition;
	}

	/** Sets the partition the finding was uploaded to. */
	public void setFindingIndexPartition(String findingIndexPartition) {
		this.findingIndexPartition = findingIndexPartition;
	}

	/** Returns whether the finding still exists (has no death commit). */
	public boolean isAlive() {
		return deathCommit == null;
	}

	/** Returns the group name qualified by the category: "category/group". */
	public String getQualifiedGroupName() {
		// Category "Architecture" and group "Cycles" give "Architecture/Cycles"; a null part shows
		// up as "null".
		return getCategoryName() + "/" + getGroupName();
	}

	/** Orders findings by uniform path, first line, message and id. */
	public static class TrackedFindingComparator implements Comparator<TrackedFinding>, Serializable {

		private static final long serialVersionUID = 1L;

		/** {@inheritDoc} */
		@Override
		public int compare(TrackedFinding first, TrackedFinding second) {
			// Builds the chained comparator on each call and compares path, then start line, then
			// message, then id. As a result, two findings with equal path, line and message are
			// still ordered by id.
			return Comparator.comparing((TrackedFinding finding) -> finding.getLocation().getUniformPath())
					.thenComparingInt(finding -> startLine(finding.getLocation()))
					.thenComparing(DetachedFinding::getMessage).thenComparing(TrackedFinding::getId)
					.compare(first, second);
		}

		/** Returns the first line of a location, 0 for a whole element. */
		private static int startLine(ElementLocation location) {
			if (location instanceof TextRegionLocation) {
				return ((TextRegionLocation) location).getRawStartLine();
			}
			return 0;
		}
	}
}
