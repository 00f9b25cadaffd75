/*
 * Captures one step in a method's history: the commit; the method's file, offsets and lines after
 * that commit; the commit's author, message, revision and repository; the kind of change; and
 * origin data for moves or renames. One constructor unpacks an OffsetBasedRegion and a
 * RepositoryLogEntry into the flat constructor, which stores every field. Entries are Serializable
 * and Comparable, ordered by the commit's natural order, then by path, then by start offset. There
 * are no getters, so the fields are exposed only through their JSON properties.
 */
package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One commit in the history of a method: where the method stood after the commit, the commit's log data, the kind of
 * change and, for a moved method, where it came from. Entries are ordered by commit, then path and offset.
 */
public class MethodHistoryEntry implements Serializable, Comparable<MethodHistoryEntry> {

	/** Must change whenever the serialized form of this class changes incompatibly. */
	private static final long serialVersionUID = 1L;

	/** The order of entries. */
	private static final Comparator<MethodHistoryEntry> ORDER = Comparator
			.comparing((MethodHistoryEntry entry) -> entry.commit).thenComparing(entry -> entry.uniformPath)
			.thenComparingInt(entry -> entry.startOffset);

	/** The commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The path of the method's file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The method's start offset in the file. */
	@JsonProperty("startOffset")
	private final int startOffset;

	/** The method's end offset in the file. */
	@JsonProperty("endOffset")
	private final int endOffset;

	/** The method's first line. */
	@JsonProperty("startLine")
	private final int startLine;

	/** The method's last line. */
	@JsonProperty("endLine")
	private final int endLine;

	/** The method's name. */
	@JsonProperty("methodName")
	private final String methodName;

	/** The commit's author. */
	@JsonProperty("author")
	private final String author;

	/** The commit message. */
	@JsonProperty("message")
	private final String message;

	/** The commit's revision. */
	@JsonProperty("revision")
	private final String revision;

	/** The repository the commit comes from. */
	@JsonProperty("repositoryIdentifier")
	private final String repositoryIdentifier;

	/** The kind of change. */
	@JsonProperty("methodChangeType")
	private final EMethodChangeType methodChangeType;

	/** The path the method came from, or null. */
	@JsonProperty("originPath")
	private final String originPath;

	/** The name the method had before, or null. */
	@JsonProperty("originMethodName")
	private final String originMethodName;

	/** The test partition, or null. */
	@JsonProperty("testPartition")
	private final String testPartition;

	/** Constructor taking the method's region and the commit's log entry. */
	public MethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region, int startLine,
			int endLine, String methodName, RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType,
			String originPath, String originMethodName, String testPartition) {
		// Start and end come from the region, and author, message, revision and repository
		// identifier come from the log entry; neither argument may be null, since both are
		// dereferenced here.
		this(commit, uniformPath, region.getStart(), region.getEnd(), startLine, endLine, methodName,
				repositoryLog.getAuthor(), repositoryLog.getMessage(), repositoryLog.getRevision(),
				repositoryLog.getRepositoryIdentifier(), methodChangeType, originPath, originMethodName,
				testPartition);
	}

	/** Constructor. */
	public MethodHistoryEntry(CommitDescriptor commit, String uniformPath, int startOffset, int endOffset,
			int startLine, int endLine, String methodName, String author, String message, String revision,
			String repositoryIdentifier, EMethodChangeType methodChangeType, String originPath,
			String originMethodName, String testPartition) {
		// Every field is stored as given, with no check that offsets and lines agree; end offset
		// and end line play no part in the ordering.
		this.commit = commit;
		this.uniformPath = uniformPath;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.startLine = startLine;
		this.endLine = endLine;
		this.methodName = methodName;
		this.author = author;
		this.message = message;
		this.revision = revision;
		this.repositoryIdentifier = repositoryIdentifier;
		this.methodChangeType = methodChangeType;
		// Origin path, origin method name and test partition may be null and are not used in the
		// ordering.
		this.originPath = originPath;
		this.originMethodName = originMethodName;
		this.testPartition = testPartition;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MethodHistoryEntry other) {
		// Uses ORDER: CommitDescriptor.compareTo comes first (timestamp, then branch with no
		// branch first), then the uniform path in string order, then the start offset. Example:
		// two entries of one commit in A.java with offsets 120 and 40 sort with 40 first, and an
		// entry with an earlier timestamp sorts before both whatever its path. Entries with equal
		// commit, path and start offset compare as 0 even if their other fields differ.
		return ORDER.compare(this, other);
	}
}
