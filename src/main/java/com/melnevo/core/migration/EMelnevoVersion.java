/*
 * Lists release versions with their three numbers in declaration order, oldest first. Ordinal
 * comparisons, such as the one MelnevoVersionContainer makes, therefore order versions, and
 * toMetric gives a single comparable integer.
 */
package com.melnevo.core.migration;

/**
 * Released Melnevo versions, ordered from oldest to newest.
 */
public enum EMelnevoVersion {

	/**
	 * No version (0.0.0). Marks a version attribute that is not set, e.g. a
	 * public API that has not been deprecated.
	 */
	NONE(0, 0, 0),

	/** Melnevo 5.2.0 */
	VERSION_5_2_0(5, 2, 0),

	/** Melnevo 5.3.0 */
	VERSION_5_3_0(5, 3, 0),

	/** Melnevo 5.5.0 */
	VERSION_5_5_0(5, 5, 0),

	/** Melnevo 5.5.1 */
	VERSION_5_5_1(5, 5, 1),

	/** Melnevo 5.6.0 */
	VERSION_5_6_0(5, 6, 0),

	/** Melnevo 5.7.0 */
	VERSION_5_7_0(5, 7, 0),

	/** Melnevo 5.8.0 */
	VERSION_5_8_0(5, 8, 0),

	/** Melnevo 5.9.0 */
	VERSION_5_9_0(5, 9, 0),

	/** Melnevo 5.9.6 */
	VERSION_5_9_6(5, 9, 6),

	/** Melnevo 5.9.10 */
	VERSION_5_9_10(5, 9, 10),

	/** Melnevo 6.0.0 */
	VERSION_6_0_0(6, 0, 0);

	/** The version of this build, i.e. the newest one. */
	public static final EMelnevoVersion CURRENT_VERSION = VERSION_6_0_0;

	/** The major version number. */
	private final int major;

	/** The minor version number. */
	private final int minor;

	/** The patch version number. */
	private final int patch;

	/**
	 * A new version must be appended at the end and CURRENT_VERSION moved to it, because ordinals
	 * encode age.
	 */
	EMelnevoVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Returns the version as one number for metrics, major * 10000 + minor *
	 * 100 + patch (e.g. 5.9.10 gives 50910), so newer versions give larger
	 * numbers.
	 */
	public int toMetric() {
		// Minor and patch each get two digits, so the ordering holds only while both stay below
		// 100; for 5.9.10 this is 50000 + 900 + 10 = 50910.
		return major * 10000 + minor * 100 + patch;
	}

	/** Returns the version in dotted form, e.g. "6.0.0". */
	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
