package com.melnevo.index.configuration.service;

/** The versions of the exported format of project configurations. */
public enum EProjectConfigurationVersion {

	/** The current version. */
	CURRENT_VERSION
}
