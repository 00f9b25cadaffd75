/*
 * Serves, for one code file of the current project, the methods that have testwise coverage, each
 * with its method location and a line range. process checks read access, normalizes the target
 * path and answers an empty map for paths that are not code. Otherwise loadCoverage gets the
 * file's methods from the method info index, passes them through the tests-to-methods index, and
 * turns their character offset regions into line regions using the file's stored text. It can also
 * move those lines onto a pretty-printed layout. When a lookup finds no data, the result is null
 * and that null is serialized as the response.
 */
package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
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
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Returns a mapping of method names to line regions.
 */
@ASolmeRioService(id = MethodsWithTestwiseCoverageService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT,
		type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the test coverage data for an element. This may return null if no test coverage is available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<LineBasedMethodInfo>", description = "Returns the line coverage data for an element.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "pretty", description = "If this is true, the coverage is adjusted to match a pretty printed version of the code."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class MethodsWithTestwiseCoverageService extends AnalysisAwareQueryBasedCachingService {

	/** ID of the service. */
	public static final String SERVICE_NAME = "methods-with-testwise-coverage";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any index is opened, so a caller without read access
		// gets no data.
		getPermissions().checkReadCurrentProject();

		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// The trailing slash is stripped after cleaning, so a target such as ".../A.java/"
		// resolves to the same element as ".../A.java".
		UniformPath uniformPath = UniformPathCompatibilityUtil
				.convert(StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/"));

		// if the path does not reference a code element, return immediately
		if (!uniformPath.isCodePath()) {
			// empty coverage is better than null coverage
			return serializeObjectToHttp(new HashMap<>(), query);
		}

		// we add 100 ms to the requested timestamp
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption.cloneWithNewTimestamp(
				historyAccessOption.getBranchName(), historyAccessOption.getTimestamp() + 100);
		// The shifted option is used for the coverage indexes and the content index alike. For
		// example, a request for t=5000 reads the same branch as of 5100, so offsets and text come
		// from one point in time.
		return serializeObjectToHttp(loadCoverage(query, uniformPath, historyAccessOptionPlus100ms), query);
	}

	/** Loads the coverage for the given element. Might return <code>null</code>. */
	private List<LineBasedMethodInfo> loadCoverage(HttpQuery httpQuery, UniformPath uniformPath,
			HistoryAccessOption historyAccessOption)
			throws StorageException, ServiceNotFoundException, InternalServiceException {
		// A null from the coverage index passes through unchanged and becomes a null response
		// rather than an empty list.
		PairList<String, MethodLocation> result = loadCoverageData(uniformPath, historyAccessOption);
		if (result == null) {
			return null;
		}

		// The content index is opened with the same history option as the coverage data, so the
		// offsets in each MethodLocation are applied to matching text.
		TokenElementIndex contentIndex = ResourceServiceUtils.openContentIndex(uniformPath.toString(),
				historyAccessOption, getProjectStorageSystem());

		// No stored text for the path means offsets cannot be turned into lines, so null is
		// returned.
		TokenElementInfo elementInfo = contentIndex.getValue(uniformPath);
		if (elementInfo == null) {
			return null;
		}

		List<LineBasedMethodInfo> lineBasedCoverage = convertToLineBasedRegions(result, elementInfo);

		boolean pretty = httpQuery.getBooleanParameter("pretty");
		if (pretty) {
			// The adjuster maps line numbers of the stored text to the pretty-printed text; only
			// the line regions change, names and locations are kept.
			LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(uniformPath, historyAccessOption,
					getProjectStorageSystem());
			return adjustCoverageInfo(lineBasedCoverage, adjuster);
		}

		return lineBasedCoverage;
	}

	// Regions are taken from the pairs in order and converted in one call against the full text.
	// Each line region is then joined by index to its pair, so the i-th method gets the i-th line
	// region; this relies on the conversion keeping order and count.
	private static List<LineBasedMethodInfo> convertToLineBasedRegions(PairList<String, MethodLocation> coverage,
			TokenElementInfo elementInfo) {
		List<OffsetBasedRegion> offsetBasedRegions = CollectionUtils.map(coverage.extractSecondList(),
				MethodLocation::getRegion);
		List<LineBasedRegion> lineBasedRegions = LineOffsetUtils.convertToLineRegions(offsetBasedRegions,
				elementInfo.getText());
		return CollectionUtils.combine(coverage.toList(), lineBasedRegions,
				(method, lineBasedRegion) -> new LineBasedMethodInfo(method.getFirst(), method.getSecond(),
						lineBasedRegion));
	}

	// Builds a new list instead of changing the input, since LineBasedMethodInfo fields are final.
	// A null list stays null.
	private static List<LineBasedMethodInfo> adjustCoverageInfo(List<LineBasedMethodInfo> coverageInfo,
			LocationAdjuster adjuster) {
		if (coverageInfo == null) {
			return null;
		}
		List<LineBasedMethodInfo> adjustedCoverageInfo = new ArrayList<>();
		for (LineBasedMethodInfo methodInfo : coverageInfo) {
			SimpleRegion adjustedRegion = adjuster.getAdjustedRegion(methodInfo.lineRegion.getStart(),
					methodInfo.lineRegion.getEnd());
			// The adjusted start and end are wrapped back into a LineBasedRegion so the serialized
			// shape matches the unadjusted case.
			LineBasedRegion lineRegion = new LineBasedRegion(adjustedRegion.getStart(), adjustedRegion.getEnd());
			adjustedCoverageInfo.add(new LineBasedMethodInfo(methodInfo.name, methodInfo.location, lineRegion));
		}
		return adjustedCoverageInfo;
	}

	// Immutable JSON shape of one result entry. The property name constants are shared by the
	// field annotations and the creator parameters, so writing and reading use the same keys.
	@ExportToTypeScript
	public static class LineBasedMethodInfo {
		private static final String NAME_PROPERTY = "name";
		private static final String LOCATION_PROPERTY = "location";
		private static final String LINE_REGION_PROPERTY = "lineRegion";

		@JsonProperty(NAME_PROPERTY)
		public final String name;

		@JsonProperty(LOCATION_PROPERTY)
		public final MethodLocation location;

		@JsonProperty(LINE_REGION_PROPERTY)
		public final LineBasedRegion lineRegion;

		@JsonCreator
		public LineBasedMethodInfo(@JsonProperty(NAME_PROPERTY) String name,
				@JsonProperty(LOCATION_PROPERTY) MethodLocation location,
				@JsonProperty(LINE_REGION_PROPERTY) LineBasedRegion lineRegion) {
			this.name = name;
			this.location = location;
			this.lineRegion = lineRegion;
		}
	}

	// Looks up only methods whose path equals the requested one exactly, then asks the coverage
	// index which of those methods have testwise coverage, paired with their names.
	private PairList<String, MethodLocation> loadCoverageData(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		List<AssociatedMethodInfo> methods = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath.toString()));

		TestsToMethodsMapIndex coverageIndex = openProjectIndex(TestsToMethodsMapIndex.class,
				historyAccessOption);
		return coverageIndex.getAllMethodsWithTestwiseCoverage(methods);
	}

}
