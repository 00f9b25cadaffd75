package com.melnevo.service.system.health;

/** The result of a health check, in order of increasing severity; the ordinal is the return code. */
public enum EHealthCheckStatus {

	/** All is well. */
	OK,

	/** Needs attention soon. */
	WARNING,

	/** Needs attention now. */
	CRITICAL
}
