/*
 * Builds, for a tracked finding, a view of how its birth and death commits changed the finding's
 * file. For each commit it first asks the repository log index for the change type of that path.
 * Only when the file was modified there, neither added nor deleted, does it read the file text
 * before and after from the token element index and diff it with JGit's histogram diff. The
 * resulting line regions go into a FileDiff, attached to a TrackedFindingWithDiffInfo copy of the
 * finding and serialized through its Jackson properties. Subclasses call createFindingWithDiffInfo
 * with a finding they have already read.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of services that tell where a finding was introduced and removed: how the commits of its birth and
 * death changed the finding's file.
 */
public abstract class FindingsIntroductionRemovalServiceBase extends ApiBase {

	/** Returns the finding with the changes of its file in its birth and death commit. */
	protected TrackedFindingWithDiffInfo createFindingWithDiffInfo(TrackedFinding finding) throws StorageException {
		// The copy starts with both flags false and both diffs null, so every case skipped below
		// keeps those values.
		TrackedFindingWithDiffInfo result = new TrackedFindingWithDiffInfo(finding);
		String uniformPath = finding.getLocation().getUniformPath();
		ERepositoryChangeType birthChange = getChangeType(finding.getBirthCommit(), uniformPath);
		// A null change type means the birth commit left the file untouched, so the finding
		// appeared through a change elsewhere.
		result.createdByOtherChange = birthChange == null;
		// An ADD gets no diff, since the whole file is new and the parent has nothing to compare
		// against.
		if (birthChange != null && birthChange != ERepositoryChangeType.ADD) {
			result.creationDiff = createDiff(finding.getBirthCommit(), uniformPath);
		}
		// Alive findings have no death commit, so for them removedByOtherChange stays false and
		// removalDiff stays null.
		if (finding.getDeathCommit() != null) {
			ERepositoryChangeType deathChange = getChangeType(finding.getDeathCommit(), uniformPath);
			result.removedByOtherChange = deathChange == null;
			// A DELETE is skipped for the same reason as an ADD above: the file has no content
			// after the commit.
			if (deathChange != null && deathChange != ERepositoryChangeType.DELETE) {
				result.removalDiff = createDiff(finding.getDeathCommit(), uniformPath);
			}
		}
		return result;
	}

	/** Returns how the commit changed the file, or null if it did not change it. */
	private ERepositoryChangeType getChangeType(CommitDescriptor commit, String uniformPath) throws StorageException {
		// Queries with a one-element commit list and returns the first entry whose path equals the
		// given one exactly; if none does, the loop ends and null signals that the commit did not
		// touch the file.
		for (RepositoryLogFileEntry entry : openProjectIndex(RepositoryLogFileIndex.class, null)
				.getEntriesByCommitsAndPath(List.of(commit), uniformPath)) {
			if (entry.getUniformPath().equals(uniformPath)) {
				return entry.getChangeType();
			}
		}
		return null;
	}

	/** Returns the line regions of the file that differ between the commit's parent and the commit. */
	private FileDiff createDiff(CommitDescriptor commit, String uniformPath) throws StorageException {
		// The parent may be null; readContent then yields empty text, so every line after the
		// commit counts as changed.
		CommitDescriptor parent = resolveParent(commit);
		// Both texts are turned into bytes because JGit's RawText works on byte content split into
		// lines.
		RawText before = new RawText(StringUtils.stringToBytes(readContent(parent, uniformPath)));
		RawText after = new RawText(StringUtils.stringToBytes(readContent(commit, uniformPath)));
		FileDiff diff = new FileDiff(parent, commit);
		for (Edit edit : new HistogramDiff().diff(RawTextComparator.DEFAULT, before, after)) {
			// A pure insertion has an empty before range and a pure deletion an empty after range;
			// such sides get no region, so the two lists can differ in length.
			if (edit.getEndA() > edit.getBeginA()) {
				diff.regionsBefore.add(new LineBasedRegion(edit.getBeginA() + 1, edit.getEndA()));
			}
			if (edit.getEndB() > edit.getBeginB()) {
				diff.regionsAfter.add(new LineBasedRegion(edit.getBeginB() + 1, edit.getEndB()));
			}
		}
		return diff;
	}

	/** Returns the content of the file at the commit, empty if there is no commit or file. */
	private String readContent(CommitDescriptor commit, String uniformPath) throws StorageException {
		// No commit, as for a missing parent, reads as an empty file.
		if (commit == null) {
			return "";
		}
		// Reads the "content" index as it stood at the commit's branch and timestamp, so the text
		// is the file's state at that commit.
		TokenElementInfo element = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())).getValue(uniformPath);
		// A missing element, such as a file absent at that time, also reads as empty text.
		if (element == null) {
			return "";
		}
		return element.getText();
	}

	/** The change of a file in a commit: the line regions that differ in the file before and after it. */
	public static class FileDiff {

		/** The commit before, or null if the changing commit has no parent. */
		@JsonProperty("previousCommit")
		private final CommitDescriptor previousCommit;

		/** The changing commit. */
		@JsonProperty("commit")
		private final CommitDescriptor commit;

		/** The changed line regions of the file before the commit. */
		@JsonProperty("regionsBefore")
		private final List<LineBasedRegion> regionsBefore = new ArrayList<>();

		/** The changed line regions of the file after the commit. */
		@JsonProperty("regionsAfter")
		private final List<LineBasedRegion> regionsAfter = new ArrayList<>();

		/** Constructor. */
		public FileDiff(CommitDescriptor previousCommit, CommitDescriptor commit) {
			// Both region lists start empty and are filled by createDiff after construction.
			this.previousCommit = previousCommit;
			this.commit = commit;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			// Only the regions appear; the two commits are left out of the text.
			return "before " + regionsBefore + ", after " + regionsAfter;
		}
	}

	/** A finding with the changes that introduced and removed it. */
	public static class TrackedFindingWithDiffInfo extends TrackedFinding {

		/** Whether the birth commit did not change the finding's file. */
		@JsonProperty("createdByOtherChange")
		private boolean createdByOtherChange;

		/** The change of the file in the birth commit; null if the file was created there or not changed. */
		@JsonProperty("creationDiff")
		private FileDiff creationDiff;

		/** Whether the death commit did not change the finding's file. */
		@JsonProperty("removedByOtherChange")
		private boolean removedByOtherChange;

		/** The change of the file in the death commit; null if alive, or the file was deleted there or not changed. */
		@JsonProperty("removalDiff")
		private FileDiff removalDiff;

		/** Constructor. */
		public TrackedFindingWithDiffInfo(TrackedFinding finding) {
			// The superclass receives id, finding and birth commit; death commit and index
			// partition are set afterwards, otherwise the copy would not carry them.
			super(finding.getId(), finding, finding.getBirthCommit());
			setDeathCommit(finding.getDeathCommit());
			setFindingIndexPartition(finding.getFindingIndexPartition());
		}

		/** @see #createdByOtherChange */
		public boolean isCreatedByOtherChange() {
			return createdByOtherChange;
		}

		/** @see #creationDiff */
		public FileDiff getCreationDiff() {
			return creationDiff;
		}

		/** @see #removedByOtherChange */
		public boolean isRemovedByOtherChange() {
			return removedByOtherChange;
		}

		/** @see #removalDiff */
		public FileDiff getRemovalDiff() {
			return removalDiff;
		}
	}
}
