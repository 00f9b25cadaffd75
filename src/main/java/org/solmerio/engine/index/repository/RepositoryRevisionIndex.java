/*
 * Records which commit a VCS revision resolved to in each repository, as one JSON Entry per
 * revision and repository under the key revision, separator, repository. getCommits scans all keys
 * that start with the revision and its separator, so one revision can return commits from several
 * repositories. RevisionAndRepository is the key on the write side, and Entry is the stored value,
 * which Jackson rebuilds through its annotated constructor.
 */
package org.solmerio.engine.index.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** The commits that VCS revisions were resolved to, by revision and repository. */
public class RepositoryRevisionIndex extends IndexBase implements IProjectIndex {

	/** Returns the commits known for the revision, with the repository each belongs to. */
	public PairList<CommitDescriptor, String> getCommits(String revision) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// The separator in the prefix keeps revision "abc" from matching keys of revision "abcd".
		openStore("revisions").scan(StringUtils.stringToBytes(revision + "\0"), (key, value) -> values.add(value));
		PairList<CommitDescriptor, String> commits = new PairList<>();
		for (byte[] value : values) {
			Entry entry = deserializeValue(value, Entry.class);
			commits.add(entry.commit, entry.repository);
		}
		return commits;
	}

	/** Adds the commits of the revisions. */
	public void addValues(PairList<RevisionAndRepository, CommitDescriptor> values) throws StorageException {
		IStore store = openStore("revisions");
		for (int i = 0; i < values.size(); i++) {
			RevisionAndRepository key = values.getFirst(i);
			// The same normalized repository goes into both the key and the stored Entry, so a
			// read returns exactly the repository the key was built from. Writing the same
			// revision and repository again overwrites the earlier commit.
			String repository = StringUtils.emptyIfNull(key.repository);
			store.put(StringUtils.stringToBytes(key.revision + "\0" + repository),
					serializeValue(new Entry(values.getSecond(i), repository)));
		}
	}

	/** A revision in a repository. */
	public static class RevisionAndRepository {

		/** The revision. */
		private final String revision;

		/** The repository, or null if not named. */
		private final String repository;

		/** Constructor. */
		public RevisionAndRepository(String revision, String repository) {
			// There are no getters: only the enclosing index reads these fields, which Java allows
			// for a nested class's private members.
			this.revision = revision;
			this.repository = repository;
		}
	}

	/** A stored commit and its repository. */
	private static class Entry {

		/** The commit. */
		@JsonProperty("commit")
		private final CommitDescriptor commit;

		/** The repository. */
		@JsonProperty("repository")
		private final String repository;

		/** Constructor. */
		@JsonCreator
		Entry(@JsonProperty("commit") CommitDescriptor commit, @JsonProperty("repository") String repository) {
			// Jackson calls this constructor with the "commit" and "repository" properties,
			// because the final fields have no setters.
			this.commit = commit;
			this.repository = repository;
		}
	}
}
