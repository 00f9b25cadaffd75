/*
 * Keeps LicenseInfoElement values by key through the change-tracking value base, which is given
 * the element class so it can deserialize them.
 */
package com.melnevo.index.audit.analysis.copyrightlicense;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;

/** The copyright license of each file of a project that states one, by uniform path, historized. */
public class CopyrightLicenseIndex extends ChangeTrackingValueIndexBase<LicenseInfoElement> implements IProjectIndex {

	/** Constructor. */
	public CopyrightLicenseIndex() {
		super(LicenseInfoElement.class);
	}
}
