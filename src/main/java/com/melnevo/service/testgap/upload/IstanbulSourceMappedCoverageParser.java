/*
 * Turns an Istanbul coverage report into line coverage for the original source files. For each
 * generated file in the report, it loads the source map for the report's program version. It then
 * maps every executed function's start and end position back to a region of an original file,
 * resolves that file to a uniform path through a cached lookup, and finds the innermost method
 * entity that encloses the region. That method's own lines are marked fully covered and merged per
 * uniform path into one LineCoverageInfo. A missing source map or token element entry aborts with
 * StorageException, while unmappable locations, unknown paths and regions without a method are
 * skipped.
 */
package com.melnevo.service.testgap.upload;

import static eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils.mapToOriginalSourceLineRegion;

import com.melnevo.index.report.coverage.IstanbulJsonReportParser.FunctionSpec;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.IstanbulJson;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.Location;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.PathData;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils.GeneratedFilePosition;
import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils.ReverseMappingResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Parses Istanbul-based coverage and maps the resulting line numbers to the original source files using source maps. */
public class IstanbulSourceMappedCoverageParser {

	private static final Logger LOGGER = org.apache.logging.log4j.LogManager.getLogger();
	private final JavaScriptSourceMappingIndex mappingIndex;
	/**
	 * Commit timestamp given to every LineCoverageInfo this parser creates.
	 */
	private final long uploadCommitTimestamp;
	private final TokenElementIndex tokenElementIndex;
	private final PathLookupIndex pathLookupIndex;
	/**
	 * Remembers each source file name's lookup result, including misses stored as null, so every
	 * name is queried and warned about at most once per parser instance.
	 */
	private final Map<String, String> pathLookupCache = new HashMap<>();

	/**
	 * Creates a new parser whose coverage is attributed to the given upload
	 * commit timestamp.
	 */
	public IstanbulSourceMappedCoverageParser(JavaScriptSourceMappingIndex mappingIndex,
			TokenElementIndex tokenElementIndex, PathLookupIndex pathLookupIndex, long uploadCommitTimestamp) {

		this.mappingIndex = mappingIndex;
		this.tokenElementIndex = tokenElementIndex;
		this.pathLookupIndex = pathLookupIndex;
		this.uploadCommitTimestamp = uploadCommitTimestamp;
	}

	/**
	 * Parses the JSON data, maps it to the source and emits a list of
	 * {@link ExternalAnalysisImportInfoLineCoverage} instances.
	 * 
	 * @param jsonData
	 *            Istanbul coverage report content
	 */
	public List<ExternalAnalysisImportInfoLineCoverage> parseReportAndMapToOriginalSourceLines(
			IstanbulJson jsonData) throws StorageException, ReportParserException {
		// The program version selects which source maps apply, so without meta data no mapping is
		// possible; the upload service reuses this exact message for every ReportParserException.
		if (jsonData.metaData == null) {
			throw new ReportParserException(
					"Uploaded coverage file has no meta data. Cannot determine from which program version to use the source maps");
		}
		// Only the map values are used, because each PathData carries its own generated file path.
		return collectCoverage(jsonData.metaData.programVersion, jsonData.pathData.values());
	}

	private List<ExternalAnalysisImportInfoLineCoverage> collectCoverage(String appVersion,
			Collection<PathData> coverageData) throws StorageException {
		// Keyed by uniform path, since several generated files can map into the same original file
		// and their coverage must accumulate.
		Map<String, LineCoverageInfo> coverageInfoByPath = new HashMap<>();

		for (PathData pathData : coverageData) {
			collectPathCoverage(pathData, appVersion, coverageInfoByPath);
		}

		// One import info per uniform path; a report in which no function mapped to a method
		// yields an empty list.
		return CollectionUtils.map(coverageInfoByPath.entrySet(),
				entry -> new ExternalAnalysisImportInfoLineCoverage(entry.getKey(), entry.getValue()));
	}

	private void collectPathCoverage(PathData pathData, String appVersion,
			Map<String, LineCoverageInfo> coverageInfoByPath) throws StorageException {
		String generatedFileName = pathData.path;

		// Fetched before looking at any counter, so a missing source map fails the upload even
		// when every function count is zero.
		JavaScriptSourceMap sourceMap = getSourceMapFromIndex(appVersion, generatedFileName);

		for (String counterId : pathData.functionCounters.keySet()) {
			long count = pathData.functionCounters.get(counterId);
			// A zero count means the function never ran; only executed functions produce coverage,
			// and statement and branch counters are not read.
			if (count == 0) {
				continue;
			}

			FunctionSpec functionSpec = pathData.functionDefinitions.get(counterId);
			Location location = functionSpec.getTotalLocation();
			collectFunctionCounterCoverage(location, coverageInfoByPath, sourceMap);
		}
	}

	private JavaScriptSourceMap getSourceMapFromIndex(String appVersion, String generatedFileName) throws StorageException {
		JavaScriptSourceMap generatedSourceMap = mappingIndex.getSourceMap(appVersion, generatedFileName);
		if (generatedSourceMap == null) {
			throw new StorageException(
					"Source map for version: " + appVersion + " and generated file: " + generatedFileName + " does not exist.");
		}
		return generatedSourceMap;
	}

	private void collectFunctionCounterCoverage(Location location,
			Map<String, LineCoverageInfo> coverageInfoByPath, JavaScriptSourceMap sourceMap) throws StorageException {

		// The function's full location in the generated file becomes the start and end of the
		// region to reverse-map.
		GeneratedFilePosition startPosition = new GeneratedFilePosition(location.start.line,
				location.start.column);
		GeneratedFilePosition endPosition = new GeneratedFilePosition(location.end.line, location.end.column);

		ReverseMappingResult mappingResult = mapToOriginalSourceLineRegion(startPosition, endPosition,
				sourceMap);
		if (mappingResult == null) {
			LOGGER.warn("Could not translate location " + location.toString() + " in generated file " +
					sourceMap.getFile() + " to any original source file. Ignoring the coverage for this location.");
			return;
		}

		String uniformPath = lookupPath(mappingResult.sourceFileName);
		// lookupPath has already logged the miss, so the function is silently dropped here.
		if (uniformPath == null) {
			return;
		}

		TokenElementInfo tokenElementInfo = tokenElementIndex.getValue(uniformPath);
		// The path lookup returned a path the token index does not know, which is treated as an
		// inconsistent index and aborts the whole report.
		if (tokenElementInfo == null) {
			throw new StorageException(
					"Uniform path obtained from PathLookupIndex does not exist in TokenElementIndex: " + uniformPath);
		}

		ShallowEntity coveredMethod = new CoveredMethodFinder(mappingResult.startLine, mappingResult.endLine)
				.apply(tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens());
		if (coveredMethod == null) {
			logMissingMethodEntityProblem(location, sourceMap, mappingResult, tokenElementInfo);
			return;
		}

		collectCoverageForMethodEntity(coverageInfoByPath, uniformPath, coveredMethod);

	}

	private void collectCoverageForMethodEntity(Map<String, LineCoverageInfo> coverageInfoByPath, String uniformPath,
			ShallowEntity coveredMethod) {
		// Each covered method gets its own info; merge stores the first one per path as is and
		// folds later ones into it with addAll.
		LineCoverageInfo coverageInfo = new LineCoverageInfo(uploadCommitTimestamp, true);
		coverageInfo.addLineCoverage(getOwnLines(coveredMethod), ELineCoverage.FULLY_COVERED);
		coverageInfoByPath.merge(uniformPath, coverageInfo, (storedCoverage, newCoverage) -> {
			storedCoverage.addAll(newCoverage);
			return storedCoverage;
		});
	}

	private void logMissingMethodEntityProblem(Location location, JavaScriptSourceMap sourceMap,
			ReverseMappingResult mappingResult, TokenElementInfo tokenElementInfo) {
		Optional<ShallowEntity> innermostEntityOnStartLine = ShallowEntityTraversalUtils
				.findEntityForLine(mappingResult.startLine, tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens());
		// When the innermost entity on the mapped start line is a type rather than a method, the
		// function is treated as generated from a class and the miss is not logged.
		boolean isFunctionGeneratedFromClass = innermostEntityOnStartLine
				.filter(entity -> entity.getType() == EShallowEntityType.TYPE)
				.isPresent();

		if (!isFunctionGeneratedFromClass) {
			LOGGER.warn("Could not find the method shallow entity that belongs to a covered function. " +
					"Coverage data in the uploaded report: " + sourceMap.getFile() + ":" + location + ". " +
					"After applying source maps: " + mappingResult.sourceFileName + ":" + mappingResult.startLine + "-" + mappingResult.endLine +
					". Mapped Melnevo uniform path: " + tokenElementInfo.getUniformPath() + ". " +
					"Ignoring this part of the coverage report.");
		}
	}

	private String lookupPath(String sourceFileName) throws StorageException {
		// containsKey rather than a null check on get, so cached misses are not looked up again.
		if (pathLookupCache.containsKey(sourceFileName)) {
			return pathLookupCache.get(sourceFileName);
		}
		Optional<String> pathMatchResult = pathLookupIndex.lookupBestPath(sourceFileName);
		String uniformPath = pathMatchResult
				.orElseGet(() -> {
					LOGGER.warn(
							"Could not find a corresponding file in Melnevo for path from coverage file: " + sourceFileName);
					return null;
				});

		pathLookupCache.put(sourceFileName, uniformPath);
		return uniformPath;
	}

	private static IntStream getOwnLines(ShallowEntity entity) {
		List<ShallowEntity> containedMethods = ShallowEntityTraversalUtils
				.listMethodsNonRecursive(entity.getChildren());
		Set<IToken> excludedTokens = containedMethods.stream()
				.flatMap(method -> method.includedTokens().stream())
				.collect(Collectors.toSet());
		Set<IToken> ownTokens = CollectionUtils
				.differenceSet(entity.includedTokens(), excludedTokens);
		return ownTokens.stream()
				.filter(token -> !isUncoverableToken(token))
				.mapToInt(token -> token.getLineNumber() + 1)
				.distinct();
	}

	/**
	 * A line such as "});" holds only these tokens, so it is left out of the covered lines.
	 */
	private static boolean isUncoverableToken(IToken token) {
		// Closing parentheses, closing braces and semicolons do not make a line coverable
		return token.getType() == ETokenType.RPAREN ||
				token.getType() == ETokenType.RBRACE ||
				token.getType() == ETokenType.SEMICOLON;
	}

	/**
	 * Finds the most deeply nested method {@link ShallowEntity} which includes
	 * the given startLine and endLine.
	 */
	private static class CoveredMethodFinder extends ShallowEntityTraversalUtils.ShallowEntityVisitorBase {

		/**
		 * Overwritten by each enclosing method met during traversal; because only enclosing
		 * entities are descended into, the last one set is the deepest.
		 */
		private ShallowEntity coveredEntity = null;
		private final int startLine;
		private final int endLine;

		public CoveredMethodFinder(int startLine, int endLine) {
			this.startLine = startLine;
			this.endLine = endLine;
		}

		@Override
		public boolean visit(ShallowEntity entity) {
			// Returning false prunes the subtree of any entity that does not span the whole
			// region. For a region 12–14 inside class 1–50 and method 10–20 that contains function
			// 12–13, the class and method are entered, the function is pruned, and the method is
			// kept.
			if (entity.getStartLine() <= startLine && entity.getEndLine() >= endLine) {
				if (entity.getType() == EShallowEntityType.METHOD) {
					coveredEntity = entity;
				}
				return true;
			}
			return false;
		}

		/**
		 * Returns null when no method encloses the region; the state is never reset, so each
		 * instance serves a single call.
		 */
		public ShallowEntity apply(List<ShallowEntity> entities) {
			ShallowEntity.traverse(entities, this);
			return coveredEntity;
		}
	}
}
