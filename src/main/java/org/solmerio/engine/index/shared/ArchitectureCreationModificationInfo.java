/*
 * Holds a creator and two time values for an architecture, readable and changeable through getters
 * and setters. Jackson builds it through the annotated three-argument constructor.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Who created an architecture and when, and when it was last modified. */
public class ArchitectureCreationModificationInfo {

	/** The user who created the architecture. */
	@JsonProperty("createdBy")
	private String createdBy;

	/** The time of creation. */
	@JsonProperty("creationDate")
	private long creationDate;

	/** The time of the last modification. */
	@JsonProperty("modificationDate")
	private long modificationDate;

	/** Constructor for an architecture created and last modified at the date. */
	public ArchitectureCreationModificationInfo(String createdBy, long creationDate) {
		// Uses the creation time as the modification time too; e.g. a creation time of 500 yields
		// creation 500 and modification 500.
		this(createdBy, creationDate, creationDate);
	}

	/** Constructor. */
	@JsonCreator
	public ArchitectureCreationModificationInfo(@JsonProperty("createdBy") String createdBy,
			@JsonProperty("creationDate") long creationDate, @JsonProperty("modificationDate") long modificationDate) {
		// Values are stored as given; nothing here checks that the modification time is not before
		// the creation time.
		this.createdBy = createdBy;
		this.creationDate = creationDate;
		this.modificationDate = modificationDate;
	}

	/** Returns the user who created the architecture. */
	public String getCreatedBy() {
		return createdBy;
	}

	/** Sets the user who created the architecture. */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/** Returns the time of creation. */
	public long getCreationDate() {
		return creationDate;
	}

	/** Sets the time of creation. */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	/** Returns the time of the last modification. */
	public long getModificationDate() {
		return modificationDate;
	}

	/** Sets the time of the last modification. */
	public void setModificationDate(long modificationDate) {
		// The setters change the object in place and are independent of each other, so setting one
		// time leaves the other as it was.
		this.modificationDate = modificationDate;
	}
}
