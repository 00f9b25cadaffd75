/*
 * An immutable, JSON-mapped record of one file's license finding, built through the annotated
 * constructor on deserialization. Its natural order puts the most critical findings first and
 * breaks ties by uniform path, so a sorted list groups files by criticality.
 */
package com.melnevo.index.audit.analysis.copyrightlicense;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The copyright license found in the header comment of a file; ordered by criticality, the most critical first. */
public class LicenseInfoElement implements Comparable<LicenseInfoElement> {

	/** How critical a license is for a customer: copyleft licenses oblige most. */
	public enum ECriticality {
		/** Strong copyleft. */
		HIGH,
		/** Weak copyleft or no license stated. */
		MEDIUM,
		/** Permissive. */
		LOW
	}

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The name of the license. */
	@JsonProperty("license")
	private final String license;

	/** The comment that states the license. */
	@JsonProperty("comment")
	private final String comment;

	/** The criticality. */
	@JsonProperty("criticality")
	private final ECriticality criticality;

	/** Constructor. */
	@JsonCreator
	public LicenseInfoElement(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("license") String license,
			@JsonProperty("comment") String comment, @JsonProperty("criticality") ECriticality criticality) {
		this.uniformPath = uniformPath;
		this.license = license;
		this.comment = comment;
		this.criticality = criticality;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the name of the license. */
	public String getLicense() {
		return license;
	}

	/** Returns the comment that states the license. */
	public String getComment() {
		return comment;
	}

	/** Returns the criticality. */
	public ECriticality getCriticality() {
		return criticality;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(LicenseInfoElement other) {
		// Enum compareTo follows declaration order, so HIGH sorts before MEDIUM, which sorts
		// before LOW. For example, a LOW element for a.java sorts after a HIGH element for z.java.
		int result = criticality.compareTo(other.criticality);
		if (result == 0) {
			// Only with equal criticality does the path decide, so two elements compare as 0 only
			// when both criticality and path match. A null criticality or path throws a
			// NullPointerException here.
			result = uniformPath.compareTo(other.uniformPath);
		}
		return result;
	}
}
