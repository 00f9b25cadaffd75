package com.melnevo.index.upload;

import eu.cqse.check.framework.core.EFindingEnablement;

/** A rule of an external analysis tool, as read from the tool's report: it becomes a finding description. */
public interface IExternalToolRule {

	/** Returns the rule's id. */
	String getId();

	/** Returns the rule's short description. */
	String getShortDescription();

	/** Returns the rule's full description, or null. */
	String getFullDescription();

	/** Returns the enablement of the rule's findings. */
	EFindingEnablement getFindingEnablement();
}
