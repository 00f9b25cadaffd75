// Stand-in for the analysis engine's job that updates a merge request from a GitHub server: it reads the merge
// request from the hosting stand-in (see HostedMergeRequestUpdateTriggerBase).
package com.melnevo.index.repository.git.github;

import com.melnevo.index.merge_request.HostedMergeRequestUpdateTriggerBase;

/** Updates a merge request of a GitHub repository. */
public class GitHubMergeRequestUpdateTrigger extends HostedMergeRequestUpdateTriggerBase {
	// All work is done by the base class.
}
