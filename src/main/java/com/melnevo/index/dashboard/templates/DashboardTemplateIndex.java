/*
 * A global key-value index of dashboard templates, keyed by the name from getQualifiedName; the
 * constructor only passes the value type to the base index.
 */
package com.melnevo.index.dashboard.templates;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The dashboard templates, by qualified name (owner/name). */
public class DashboardTemplateIndex extends ChangeTrackingValueIndexBase<DashboardTemplateDescriptor>
		implements IGlobalIndex {

	/** Constructor. */
	public DashboardTemplateIndex() {
		super(DashboardTemplateDescriptor.class);
	}
}
