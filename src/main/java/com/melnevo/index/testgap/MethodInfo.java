/*
 * Describes one method found in a file, stored and read back through Jackson. Name, region, line
 * range and content hash are fixed at construction; only the commit of the last change can be set
 * later.
 */
package com.melnevo.index.testgap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A method of a file as the analysis found it: name, region, lines, a hash of its normalized content and the commit
 * of its last change.
 */
public class MethodInfo {

	/** The name of the method. */
	@JsonProperty("name")
	private final String name;

	/** The offset region of the method. */
	@JsonProperty("region")
	private final OffsetBasedRegion region;

	/** The first line (1-based). */
	@JsonProperty("startLine")
	private final int startLine;

	/** The last line (inclusive). */
	@JsonProperty("endLine")
	private final int endLine;

	/** The hash of the method's content without white space; it changes exactly when the method changes. */
	@JsonProperty("contentHash")
	private final String contentHash;

	/** The commit that last changed the method, or null if not known. */
	@JsonProperty("lastChange")
	private CommitDescriptor lastChange;

	/** Constructor. */
	@JsonCreator
	public MethodInfo(@JsonProperty("name") String name, @JsonProperty("region") OffsetBasedRegion region,
			@JsonProperty("startLine") int startLine, @JsonProperty("endLine") int endLine,
			@JsonProperty("contentHash") String contentHash) {
		// lastChange is not a creator parameter. Jackson fills it from its annotated field after
		// construction; otherwise it stays null until setLastChange is called.
		this.name = name;
		this.region = region;
		this.startLine = startLine;
		this.endLine = endLine;
		this.contentHash = contentHash;
	}

	/** Returns the name of the method. */
	public String getName() {
		return name;
	}

	/** Returns the offset region of the method. */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** Returns the first line (1-based). */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line (inclusive). */
	public int getEndLine() {
		// Inclusive, so a method on a single line has equal start and end lines.
		return endLine;
	}

	/** Returns the hash of the method's normalized content. */
	public String getContentHash() {
		return contentHash;
	}

	/** Returns the commit that last changed the method, or null if not known. */
	public CommitDescriptor getLastChange() {
		return lastChange;
	}

	/** Sets the commit that last changed the method. */
	public void setLastChange(CommitDescriptor lastChange) {
		// This field is mutable, unlike the others, so a MethodInfo held in several lists shows
		// the change in all of them.
		this.lastChange = lastChange;
	}
}
