// Stand-in for the analysis engine's recording of the history of the repository's elements: for each new commit it
// compares the commit's files with those of its first parent (JGit, with rename detection) and writes the change of
// each file to the element history at the commit's time on its branch.
package org.solmerio.engine.index.run.worker;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;

/** Writes the element history of new commits. */
public class ElementHistoryWriter {

	/** The storage of the project. */
	private final CommitResolvingStorageSystem storage;

	/** Constructor. */
	public ElementHistoryWriter(CommitResolvingStorageSystem storage) {
		this.storage = storage;
	}

	/**
	 * Writes the changes of the commit against its first parent (whose descriptor is given, or null). The first
	 * commit of a branch first takes over the element history of its parent on the other branch.
	 */
	public void write(Repository repository, RevCommit commit, CommitDescriptor descriptor,
			CommitDescriptor parentDescriptor) throws IOException, StorageException {
		ElementHistoryIndex index = storage.openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(descriptor.getBranchName(), descriptor.getTimestamp()));
		if (parentDescriptor != null && !parentDescriptor.getBranchName().equals(descriptor.getBranchName())) {
			ElementHistoryIndex parentIndex = storage.openProjectIndex(ElementHistoryIndex.class, HistoryAccessOption
					.readTimestamp(parentDescriptor.getBranchName(), parentDescriptor.getTimestamp()));
			for (Pair<String, ElementHistoryEntry> entry : parentIndex.getAllEntries()) {
				if (entry.getSecond().getChangeType() != ERepositoryChangeType.DELETE) {
					index.setValue(entry.getFirst(), entry.getSecond());
				}
			}
		}
		try (DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
			formatter.setRepository(repository);
			formatter.setDetectRenames(true);
			List<DiffEntry> diffs = formatter.scan(commit.getParentCount() == 0 ? null : commit.getParent(0).getTree(),
					commit.getTree());
			for (DiffEntry diff : diffs) {
				writeChange(index, diff, descriptor, parentDescriptor);
			}
		}
	}

	/** Writes one change. A rename also deletes its old path. */
	private static void writeChange(ElementHistoryIndex index, DiffEntry diff, CommitDescriptor descriptor,
			CommitDescriptor parentDescriptor) throws StorageException {
		ChangeType type = diff.getChangeType();
		if (type == ChangeType.DELETE || type == ChangeType.RENAME) {
			index.setValue(diff.getOldPath(), new ElementHistoryEntry(descriptor, ERepositoryChangeType.DELETE, null,
					null));
		}
		if (type == ChangeType.ADD) {
			index.setValue(diff.getNewPath(), new ElementHistoryEntry(descriptor, ERepositoryChangeType.ADD, null,
					null));
		} else if (type == ChangeType.MODIFY) {
			index.setValue(diff.getNewPath(), new ElementHistoryEntry(descriptor, ERepositoryChangeType.EDIT, null,
					null));
		} else if (type == ChangeType.RENAME || type == ChangeType.COPY) {
			index.setValue(diff.getNewPath(), new ElementHistoryEntry(descriptor,
					ERepositoryChangeType.ORIGIN_CHANGE, diff.getOldPath(), parentDescriptor));
		}
	}
}
