/*
 * Answers a project-scoped GET request with extract-method suggestions for the method that
 * contains a given finding. process checks read access, then opens the tracked-findings index and
 * the content index of the requested file at the same point in history. obtainMethod builds a
 * Method from the file's shallow entities, the enclosing class attributes and the method's control
 * flow graph. determineExtractMethodSuggestions passes that Method to
 * ExtractMethodCandidatesDeterminer and wraps the best-ranked candidates with the method's line
 * range. A SolmeRioException thrown inside the try block is logged and answered with a serialized
 * null rather than an error.
 */
package com.melnevo.service.findings.refactoring;

import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for getting refactoring suggestions for a given finding-id.
 */
@ASolmeRioService(id = "extract-method-suggestion", scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns extract method refactoring suggestions for a given finding.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RefactoringSuggestion>", description = "A sorted list (best-first) of refactoring suggestions for the method with the given finding. Null if no suggestions are available.")
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(methods = {
		EHttpMethod.GET }, name = "finding-id", description = "Contains the finding id, from which "
				+ "the method can be determined such that refactoring suggestions can be made.", required = true),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving "
				+ "the time (in milliseconds since 1970) for which the data should be provided. This can optionally "
				+ "be prefixed by the name of the branch, followed by a colon.") })
public class ExtractMethodSuggestionsService extends AnalysisAwareQueryBasedCachingService {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter containing the finding id for which refactoring suggestions should be made. */
	public static final String FINDING_ID_PARAMETER = "finding-id";

	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any index is opened, so a caller without read access
		// never reaches project data.
		getPermissions().checkReadCurrentProject();

		// The target is cleaned and any trailing slash removed so it can be used as a key into the
		// content index; for example "src/A.java/" becomes "src/A.java".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// One history option serves both indexes, so the finding and the file content are read
		// from the same point in time, which the "t" parameter can select.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		// The id is read only after requireParameter has checked that it was supplied.
		query.requireParameter(FINDING_ID_PARAMETER);
		String findingId = query.getStringParameter(FINDING_ID_PARAMETER);

		TrackedFindingsByIdIndex findingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				historyAccessOption);

		TrackedFinding finding = findingsIndex.getValue(findingId);

		TokenElementIndex index = ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption,
				getProjectStorageSystem());

		// The finding is looked for in this file only, so the finding id and the target path are
		// expected to refer to the same file.
		TokenElementInfo fileTokenElementInfo = index.getValue(uniformPath);

		try {
			Method method = obtainMethod(fileTokenElementInfo, finding);
			// The Method from obtainMethod feeds the suggestion search, and only that result or
			// the null below is serialized.
			return serializeObjectToHttp(determineExtractMethodSuggestions(method, finding), query);
		} catch (SolmeRioException e) {
			LOGGER.error(e.getMessage(), e);
			return serializeObjectToHttp(null, query);
		}
	}

	/**
	 * Determines candidates for the extract method refactoring.
	 */
	private static RefactoringSuggestions determineExtractMethodSuggestions(Method method, TrackedFinding finding) {
		// For nesting depth findings the determiner keeps only candidates that cover the finding's
		// start line; any other finding passes -1, which applies no constraint.
		ExtractMethodCandidatesDeterminer determiner = new ExtractMethodCandidatesDeterminer(method,
				determineLineNumberForNestingDepthFindings(finding));
		List<ExtractMethodCandidate> candidates = determiner.getRefactoringCandidates();
		// The cap is a tenth of the method length, truncated, but never below 3 and never above
		// the candidates available; for a length of 45 it is 4, and for 20 it is max(2, 3) = 3.
		int appropriateNumberOfCandidates = (int) (method.getLength() * 0.1);
		int upperBoundForNumberOfCandidates = Math.max(appropriateNumberOfCandidates, 3);
		int numberOfCandidates = Math.min(upperBoundForNumberOfCandidates, candidates.size());
		List<RefactoringSuggestion> suggestions = new ArrayList<>();
		// The determiner already sorted candidates best-first, so taking the first entries keeps
		// the highest scores.
		for (int i = 0; i < numberOfCandidates; i++) {
			ExtractMethodCandidate candidate = candidates.get(i);
			suggestions.add(new RefactoringSuggestion(candidate));
		}
		// The method's own line range is returned next to the suggestions, so a client can place
		// them relative to the method.
		int methodStartLine = method.getEntity().getStartLine();
		int methodEndLine = method.getEntity().getEndLine();

		RefactoringSuggestions refactoringSuggestions = new RefactoringSuggestions(suggestions, methodStartLine,
				methodEndLine);

		return refactoringSuggestions;
	}

	/**
	 * Determines the line number for nesting depth findings, or -1 for other findings.
	 */
	private static int determineLineNumberForNestingDepthFindings(TrackedFinding finding) {
		// Only this exact type id takes the finding's start line; any other finding gets -1.
		if (finding.getTypeId().equals("Metric Violations/Nesting Depth")) {
			return TrackedFindingUtils.getStartLine(finding);
		}
		return -1;
	}

	/**
	 * Tries to obtain a {@link Method} object from a {@link TokenElementInfo} and a given {@link TrackedFinding} which
	 * is inside the method such that {@link ExtractMethodCandidate} refactoring suggestion can be performed on the
	 * {@link Method}.
	 * <p>
	 * This method can fail because findings can also be detected for fields or for classes and not only methods. In
	 * this case, a {@link SolmeRioException} is thrown.
	 */
	private static Method obtainMethod(TokenElementInfo tokenElement, TrackedFinding finding) throws SolmeRioException {
		// A missing finding is rejected with IllegalArgumentException, which is not a
		// SolmeRioException and so is not caught in process.
		if (finding == null) {
			throw new IllegalArgumentException("Parameter finding must not be null!");
		}

		List<ShallowEntity> shallowEntities = tokenElement.getRawShallowEntities();
		// The finding's start and end lines select the class entities that enclose it, and their
		// attributes become the variables treated as global in the Method.
		int findingStartLine = TrackedFindingUtils.getStartLine(finding);
		int findingEndLine = TrackedFindingUtils.getEndLine(finding);

		List<ShallowEntity> classEntities = ShallowParsingUtils.getClassEntities(shallowEntities, findingStartLine,
				findingEndLine);

		List<String> globalVariables = ShallowParsingUtils.getClassAttributes(classEntities);

		// Throws SolmeRioException when no graph can be built, which process turns into a null
		// response.
		List<ControlFlowGraph> graphs = getControlFlowGraphs(tokenElement, shallowEntities);
		// The list is reversed in place, so the lookup sees the graphs in the opposite order to
		// the one CFGConstructor returned.
		Collections.reverse(graphs);

		ControlFlowGraph methodCfg = TrackedFindingUtils.getControlFlowGraphOfMethodFromFinding(graphs, finding);
		// The first METHOD entity among the graph's entities is taken as the method to refactor;
		// if that list were empty, get(0) would throw.
		ShallowEntity methodEntity = ShallowEntityTraversalUtils
				.listEntitiesOfType(methodCfg.getEntities(), EShallowEntityType.METHOD).get(0);

		return new Method(methodEntity, globalVariables, methodCfg);
	}

	/**
	 * Returns the control flow graphs for a given {@link TokenElementInfo} and its shallowEntities.
	 *
	 * @throws SolmeRioException if no graphs could be obtained from this information.
	 */
	private static List<ControlFlowGraph> getControlFlowGraphs(TokenElementInfo tokenElement,
			List<ShallowEntity> shallowEntities) throws SolmeRioException {
		List<ControlFlowGraph> graphs = CFGConstructor.getControlFlowGraphs(tokenElement.getLanguage(),
				tokenElement.getUniformPath(), shallowEntities);
		// An empty result becomes a SolmeRioException, which process turns into a null response.
		if (graphs.isEmpty()) {
			throw new SolmeRioException("Could not obtain any control flow graphs from tokenElement "
					+ tokenElement.toString() + " and shallowEntities " + shallowEntities.toString());
		}
		return graphs;
	}

}
