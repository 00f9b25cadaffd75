/*
 * Captures the project's storage system from the service info once, at construction, and hands it
 * to the finding calculations that take this object.
 */
package com.melnevo.index.findings.calculation;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** What finding calculations read from: the storage system of the project of a request. */
public class FindingsCalculationInfo {

	/** The storage system of the project. */
	private final CommitResolvingStorageSystem storageSystem;

	/** Constructor. */
	public FindingsCalculationInfo(ISolmeRioServiceInfo serviceInfo) {
		// Read once; every later getter call returns this same storage system.
		this.storageSystem = serviceInfo.getProjectStorageSystem();
	}

	/** Returns the storage system of the project. */
	public CommitResolvingStorageSystem getStorageSystem() {
		return storageSystem;
	}
}
