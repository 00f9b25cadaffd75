package com.melnevo.index.admin.instance_comparison;

/** The state of a snapshot creation or a comparison. */
public enum EInstanceComparisonStatus {

	/** Still running. */
	IN_PROGRESS,

	/** Done. */
	SUCCESS,

	/** Failed. */
	FAILURE
}
