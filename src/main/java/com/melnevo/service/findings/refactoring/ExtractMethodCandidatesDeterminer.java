package com.melnevo.service.findings.refactoring;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Determines the best extract method candidates from a given {@link Method} model.
 */
public class ExtractMethodCandidatesDeterminer {

	/** Number of collected candidates above which no further candidates are searched. */
	private static final double SCORING_THRESHOLD = 10_000d;

	/** The method that should be refactored. */
	private final Method method;

	/** The determined in descending order list of refactoring candidates. */
	private final List<ExtractMethodCandidate> refactoringCandidates = new ArrayList<>();

	/**
	 * The line number of the corresponding finding in the method.
	 * <p>
	 * If this is set to a valid line number, the candidates selected are constrained to those in which the finding
	 * occurs.
	 * <p>
	 * When this is -1, no constraints are applied to the range of {@link ExtractMethodCandidate}.
	 */
	private final int findingLineNumber;

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates a new instance of {@link ExtractMethodCandidatesDeterminer} for the given method.
	 * <p>
	 * <b>WARNING: The algorithm grows quadratic w.r.t. number of statements.</b> This may result in long processing
	 * times for large methods.
	 */
	public ExtractMethodCandidatesDeterminer(Method method, int findingLineNumber) {
		this.method = method;
		this.findingLineNumber = findingLineNumber;
		// All work happens in the constructor; candidates must be collected before
		// optimizeListOfCandidates sorts and prunes them.
		setRefactoringCandidates(method.getEntity());
		optimizeListOfCandidates();
	}

	/**
	 * Returns the calculated list of refactoring candidates. Highest scored is first.
	 */
	public List<ExtractMethodCandidate> getRefactoringCandidates() {
		return refactoringCandidates;
	}

	/**
	 * Iterates over all children statements and saves all possible statement combinations (inclusively) which might be
	 * refactorable as new {@link #refactoringCandidates}.
	 * <p>
	 * Example:
	 *
	 * <pre>
	 * int a = 1;        -- Statement 1
	 * int b = 2;        -- Statement 2
	 * System.out.println(a+b); -- Statement 3
	 * </pre>
	 * <p>
	 * statementCombination of this list would add {Statement 1&#41;, {Statement 2&#41;, {Statement 3&#41;, {Statement
	 * 1, Statement 2&#41;,
	 * <p>
	 * {Statement 2, Statement 3&#41;, {Statement 1, Statement 2, Statement 3&#41;
	 * <p>
	 * Called recursively on all child statements.
	 */
	private void setRefactoringCandidates(ShallowEntity currentEntity) {
		List<ShallowEntity> children = currentEntity.getChildren();
		for (int beginIndex = 0; beginIndex < children.size(); beginIndex++) {
			// endIndex runs down to 1 for every beginIndex; ranges with endIndex <= beginIndex
			// yield no entities and are dropped in addSingleCandidate. With 3 children, the 6
			// non-empty ranges listed above remain.
			for (int endIndex = children.size(); endIndex > 0; endIndex--) {
				addSingleCandidate(children, beginIndex, endIndex);
			}
			// Checked once per beginIndex, so the list can exceed the threshold by a full row of
			// ranges; enclosing recursion levels stop at their own next check.
			if (refactoringCandidates.size() > SCORING_THRESHOLD) {
				return;
			}
			// Bodies of anonymous classes and lambdas are not searched for nested candidates,
			// though they can still lie inside an enclosing range.
			if (!children.get(beginIndex).getSubtype().equals("anonymous class")
					&& !children.get(beginIndex).getSubtype().equals("lambda")) {
				setRefactoringCandidates(children.get(beginIndex));
			}
		}
	}

	/**
	 * In some cases we want to refactor not all candidates, but only those that have an intersection with a certain
	 * line of the method.
	 * <p>
	 * <b>This is an ad-hoc constraint</b> used for better results for some findings, other cases might perform worse!
	 */
	private boolean candidateShouldBeConsidered(List<ShallowEntity> candidateEntities) {
		// -1 disables the line constraint.
		if (findingLineNumber == -1) {
			return true;
		}

		// addSingleCandidate only calls this after finding at least one statement, so the list is
		// non-empty here.
		CCSMAssert.isTrue(!candidateEntities.isEmpty(), "Expected candidateEntities to be non-empty!");

		int candidateStartLine = candidateEntities.get(0).getStartLine();
		int candidateEndLine = candidateEntities.get(candidateEntities.size() - 1).getEndLine();

		// Inclusive on both ends: a candidate spanning lines 10 to 14 is kept for a finding on
		// line 14.
		return candidateStartLine <= findingLineNumber && candidateEndLine >= findingLineNumber;
	}

	/**
	 * Adds a single refactoring candidate for the given children's list from beginIndex (inclusive) to endIndex
	 * (exclusive) if there is any and considering the findingLineNumber (if it was set).
	 */
	private void addSingleCandidate(List<ShallowEntity> children, int beginIndex, int endIndex) {
		List<ShallowEntity> candidateEntities = determineCandidateEntities(children, beginIndex, endIndex);
		// Ranges without any statement, such as empty ranges or ranges made only of skipped
		// continuation parts, are dropped.
		if (ShallowEntityTraversalUtils.listEntitiesOfType(candidateEntities, EShallowEntityType.STATEMENT)
				.isEmpty()) {
			return;
		}
		if (!candidateShouldBeConsidered(candidateEntities)) {
			return;
		}
		try {
			ExtractMethodCandidate candidate = new ExtractMethodCandidate(method, candidateEntities);
			if (candidate.isLongEnough() && candidate.isExtractable()) {
				refactoringCandidates.add(candidate);
			}
		} catch (RefactoringAnalysisException e) {
			// A failure on one candidate is logged and skipped so the remaining ranges are still
			// analyzed.
			LOGGER.warn("Could not analyze candidate for beginIndex " + beginIndex + " and endIndex " + endIndex
					+ ". Skipping this one.", e);
		} catch (Exception e) {
			LOGGER.warn("Critical error while analyze candidate for beginIndex " + beginIndex + " and endIndex "
					+ endIndex + ". Skipping this one.", e);
		}
	}

	/**
	 * Takes the given children including the beginIndex from {@link #method} and creates a list of statement
	 * combinations starting from this beginIndex and ending exclusive endIndex.
	 * <p>
	 * In case statements are nested such as if-, try- or switch-blocks these are expanded into their complete
	 * statements.
	 */
	private static List<ShallowEntity> determineCandidateEntities(List<ShallowEntity> children, int beginIndex,
			int endIndex) {
		List<ShallowEntity> candidateEntities = new ArrayList<>();
		for (int i = beginIndex; i < endIndex; i++) {
			ShallowEntity statement = children.get(i);
			String subType = statement.getSubtype();
			if (subType.equals("if") || subType.equals("try") || subType.equals("switch")) {
				// Expands the opening if/try/switch to its complete statement, so its else, catch,
				// finally and case parts come along.
				List<ShallowEntity> completeStatement = ShallowParsingUtils.getCompleteStatement(statement);
				candidateEntities.addAll(completeStatement);
			} else {
				// Continuation parts are skipped when met on their own; they enter a candidate
				// only through their opening statement's complete statement.
				if (!(subType.contains("else") || subType.equals("catch") || subType.equals("finally")
						|| subType.equals("case") || subType.equals("default"))) {
					candidateEntities.add(statement);
				}
			}
		}
		return candidateEntities;
	}

	/** Removes all {@link #refactoringCandidates} which have a score smaller than zero. */
	private void removeNegativeCandidates() {
		Iterator<ExtractMethodCandidate> iterator = refactoringCandidates.iterator();
		while (iterator.hasNext()) {
			ExtractMethodCandidate candidate = iterator.next();
			// A score of exactly zero is kept.
			if (candidate.getScore() < 0) {
				iterator.remove();
			}
		}
	}

	/**
	 * Removes {@link ExtractMethodCandidate ExtractMethodCandidates} from {@link #refactoringCandidates} that are
	 * embraced by an earlier one and need at least its input and return parameters.
	 */
	private void removeWorseEmbracedCandidates() {
		List<ExtractMethodCandidate> removalCandidates = new ArrayList<>();
		// Relies on the descending sort: only later, not higher-scored, candidates are collected
		// for removal.
		for (int candidatePosition = 0; candidatePosition < refactoringCandidates.size(); candidatePosition++) {
			ExtractMethodCandidate candidate = refactoringCandidates.get(candidatePosition);
			for (int childPos = candidatePosition + 1; childPos < refactoringCandidates.size(); childPos++) {
				ExtractMethodCandidate worseCandidate = refactoringCandidates.get(childPos);
				if (isWorseEmbracedCandidate(candidate, worseCandidate)) {
					removalCandidates.add(worseCandidate);
				}
			}
		}
		// Removal happens after both loops, so a candidate marked for removal still takes part in
		// comparisons.
		refactoringCandidates.removeAll(removalCandidates);
	}

	/**
	 * Returns true if the worseCandidate is located within the given candidate and its input and return parameters
	 * contain all of those of the given candidate.
	 */
	private static boolean isWorseEmbracedCandidate(ExtractMethodCandidate candidate,
			ExtractMethodCandidate worseCandidate) {
		return worseCandidate.getStartLine() >= candidate.getStartLine()
				&& worseCandidate.getEndLine() <= candidate.getEndLine()
				&& worseCandidate.getInputParameters().containsAll(candidate.getInputParameters())
				&& worseCandidate.getReturnParameters().containsAll(candidate.getReturnParameters());
	}

	/**
	 * Sorts {@link #refactoringCandidates} by the {@link ExtractMethodCandidate ExtractMethodCandidates} score in
	 * descending order.
	 */
	public void sortCandidates() {
		if (refactoringCandidates.isEmpty()) {
			return;
		}
		// reverseOrder uses the natural ordering of ExtractMethodCandidate, giving highest score
		// first.
		Collections.sort(refactoringCandidates, Collections.reverseOrder());
	}

	/**
	 * Does the following:
	 * <ul>
	 * <li>Sort Candidates
	 * <li>Only take candidates with a positive score. If no positive candidate is available, we might be one of the few
	 * methods where a negative score makes sense
	 * <li>remove worse embraced candidates which are refactorable in their parent and scored worse than them.
	 * </ul>
	 */
	private void optimizeListOfCandidates() {
		// Sorting must come first; the negative check reads element 0 and the embraced check
		// depends on the order.
		sortCandidates();
		// Negative candidates are removed only if the best one is non-negative; when all are
		// negative, all are kept.
		if (!refactoringCandidates.isEmpty() && refactoringCandidates.get(0).getScore() >= 0) {
			removeNegativeCandidates();
		}
		removeWorseEmbracedCandidates();
	}
}
