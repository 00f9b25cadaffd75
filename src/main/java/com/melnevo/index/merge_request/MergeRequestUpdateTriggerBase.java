/*
 * Base for jobs that refresh a project's merge requests from their hosting platform, generic over
 * the platform's merge-request and client types. The static helper builds the job parameter string
 * those jobs receive.
 */
package com.melnevo.index.merge_request;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/**
 * A job that updates merge requests of a project from the platform that hosts them. Its job parameter names the
 * merge request ("repository#number") or, with a number below zero, all merge requests of a source branch
 * ("repository#number#branch").
 *
 * @param <M>
 *            the platform's type of merge requests
 * @param <C>
 *            the platform's client
 */
public abstract class MergeRequestUpdateTriggerBase<M, C> extends ProjectTriggerBase {

	/** Builds the job parameter for the merge request, and the source branch if one is given. */
	public static String buildJobParameter(MergeRequestIdentifier identifier, String sourceBranchRefId) {
		// With no branch, the parameter is just the identifier's text, such as "repo#12". Given
		// branch "feature", it becomes "repo#12#feature".
		if (sourceBranchRefId == null) {
			return identifier.toString();
		}
		return identifier + "#" + sourceBranchRefId;
	}
}
