// Stand-in for the analysis engine's job that updates a merge request from a GitLab server: it reads the merge
// request from the hosting stand-in (see HostedMergeRequestUpdateTriggerBase).
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.merge_request.HostedMergeRequestUpdateTriggerBase;

/** Updates a merge request of a GitLab repository. */
public class GitLabMergeRequestUpdateTrigger extends HostedMergeRequestUpdateTriggerBase {
	// All work is done by the base class.
}
