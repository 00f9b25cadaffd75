/*
 * Computes the finding changes a merge request brings by diffing findings from the merge base to
 * the source commit and then filtering. It relies on a MergeBaseInfo computed beforehand.
 */
package com.melnevo.index.merge_request;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;

/** Computes the findings that a merge of a source into a target commit brings. */
public class MergeRequestFindingChurnCalculator {

	/**
	 * Returns the filtered finding delta of the whole project from the merge base of the merge to the source commit,
	 * so that only changes made since the last common commit with the target count.
	 */
	public static FindingDelta getFindingDeltaForMerge(CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			BasicFindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo,
			MergeBaseInfo mergeBaseInfo) throws StorageException {
		// Starts at mergeBaseInfo.getMergeBase(), not at the target commit, so changes the target
		// made after the fork are left out of the delta.
		FindingDelta delta = FindingDeltaCalculator.computeUnfilteredDelta("", mergeBaseInfo.getMergeBase(),
				sourceCommit, calculationInfo, false);
		// Filtering comes after the full delta is computed, using the same calculation info.
		return FindingDeltaCalculator.applyFilter(delta, filterSettings, calculationInfo);
	}
}
