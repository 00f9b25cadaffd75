package com.melnevo.index.dashboard.templates;

/** The versions of the exported form of a dashboard template descriptor. */
public enum EDashboardTemplateDescriptorVersion {

	/** The first version. */
	VERSION_1;

	/** The version written by this program. */
	public static final EDashboardTemplateDescriptorVersion CURRENT_VERSION = VERSION_1;
}
