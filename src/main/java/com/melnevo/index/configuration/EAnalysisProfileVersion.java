package com.melnevo.index.configuration;

/** The versions of the exported format of analysis profiles. */
public enum EAnalysisProfileVersion {

	/** The current version. */
	CURRENT_VERSION
}
