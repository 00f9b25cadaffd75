package org.solmerio.engine.index.shared;

/** The commands that can be sent to the scheduler of analysis jobs. */
public enum ESchedulerCommand {

	/** Reload the configuration of a project and schedule its analysis anew. */
	RELOAD
}
