// Stand-in for the analysis engine's job that updates a merge request from Bitbucket Cloud: it reads the merge
// request from the hosting stand-in (see HostedMergeRequestUpdateTriggerBase).
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.merge_request.HostedMergeRequestUpdateTriggerBase;

/** Updates a merge request of a Bitbucket Cloud repository. */
public class BitbucketCloudMergeRequestUpdateTrigger extends HostedMergeRequestUpdateTriggerBase {
	// All work is done by the base class.
}
