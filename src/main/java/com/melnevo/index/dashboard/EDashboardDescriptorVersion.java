package com.melnevo.index.dashboard;

/** The versions of the exported form of a dashboard descriptor. */
public enum EDashboardDescriptorVersion {

	/** The first version. */
	VERSION_1;

	/** The version written by this program. */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = VERSION_1;
}
