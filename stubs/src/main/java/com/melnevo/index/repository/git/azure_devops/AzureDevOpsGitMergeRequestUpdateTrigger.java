// Stand-in for the analysis engine's job that updates a merge request from a Azure DevOps server: it reads the merge
// request from the hosting stand-in (see HostedMergeRequestUpdateTriggerBase).
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.merge_request.HostedMergeRequestUpdateTriggerBase;

/** Updates a merge request of a Azure DevOps repository. */
public class AzureDevOpsGitMergeRequestUpdateTrigger extends HostedMergeRequestUpdateTriggerBase {
	// All work is done by the base class.
}
