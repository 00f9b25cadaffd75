/*
 * Sums one file metric over the source files under a path, bucketing files by a list of regular
 * expressions and returning one total per expression. process checks read permission, normalizes
 * the target path and resolves the metric name to its position in the metric directory schema. It
 * then collects per-file values through getMetricValues. buildPatterns compiles the regexes, and
 * aggregateMetricValues adds each file's value to the first pattern found in its path. Files that
 * match no pattern are left out of every total, and the result array has one slot per regex, in
 * request order.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Aggregates file metrics to a sum according to the given regexes in the file paths.
 */
@ASolmeRioServiceDoc(description = "Returns a metric file distribution.")
@ASolmeRioService(id = MetricFileDistributionService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Double[]", description = "Returns the metric file distribution for the provided metric and regexes.")
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(name = MetricFileDistributionService.METRIC_NAME_PARAMETER_NAME, description = "The name of the metric to be aggregated."),
	@ASolmeRioServiceParameterDoc(name = MetricFileDistributionService.FILE_REGEXES_PARAMETER_NAME, description = "An array of regular expressions."),
	@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
})
public class MetricFileDistributionService extends AnalysisAwareQueryBasedCachingService {

	/** service name */
	public static final String SERVICE_NAME = "metric-file-distribution";
	/** metric name parameter name */
	public static final String METRIC_NAME_PARAMETER_NAME = "metric-name";
	/** regexes parameter name */
	public static final String FILE_REGEXES_PARAMETER_NAME = "file-regexes";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission is checked first, before any parameter is parsed or storage is read.
		getPermissions().checkReadCurrentProject();

		// The trailing slash is removed after cleaning, so a target of "src/main/" is handled as
		// "src/main".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		// A request without metric-name is rejected here, before the schema lookup.
		query.requireParameter(METRIC_NAME_PARAMETER_NAME);
		String metricName = query.getStringParameter(METRIC_NAME_PARAMETER_NAME);

		// The raw parameter array is used so that file-regexes can be given several times; the
		// array order fixes the slot order of the result.
		String[] fileRegexes = query.getParameters().get(MetricFileDistributionService.FILE_REGEXES_PARAMETER_NAME);

		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath, getProjectStorageSystem());
		// The position is resolved once from the schema and then used to index every file entry's
		// values.
		int metricPosition = schema.getValuePosition(metricName);
		PairList<String, Double> metricValues = getMetricValues(uniformPath, determineHistoryOption(query), metricPosition);

		// Patterns are compiled only after the metric values are loaded, so an invalid regex is
		// reported after the storage reads.
		return serializeObjectToHttp(aggregateMetricValues(metricValues, buildPatterns(fileRegexes)), query);
	}

	/** Converts the string array to a list of regex patterns. */
	private static List<Pattern> buildPatterns(String[] fileRegexes) throws InternalServiceException {
		try {
			// Each regex is compiled separately; the first invalid one aborts the stream, and its
			// PatternSyntaxException is wrapped as an InternalServiceException.
			return Arrays.stream(fileRegexes).map(Pattern::compile).collect(Collectors.toList());
		} catch (PatternSyntaxException e) {
			throw new InternalServiceException("Invalid regular expression syntax!", e);
		}
	}

	/** Loads the values of the given metric from all file entries recursively contained in given uniformPath. */
	private PairList<String, Double> getMetricValues(String uniformPath, HistoryAccessOption historyAccessOption, int metricPosition)
			throws StorageException {

		// The source paths are copied into a list and then serve as prefixes for the index lookup
		// below.
		List<String> allSourcePaths = new ArrayList<>(
				ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath, getProjectStorageSystem(), historyAccessOption));

		MetricDirectoryIndex index = ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccessOption);

		// The loop below keeps only leaf entries from this result.
		PairList<String, MetricDirectoryEntry> entries = index.getEntriesStartingWith(allSourcePaths);
		PairList<String, Double> metricValues = new PairList<>();

		for (int i = 0; i < entries.size(); i++) {
			MetricDirectoryEntry entry = entries.getSecond(i);
			// Only leaf entries, those without children, contribute values.
			if (entry.hasChildren()) {
				continue;
			}
			// Incomplete entries are logged and skipped, so one bad entry does not fail the
			// request.
			if (entry.isIncomplete()) {
				getLogger().error("Encountered incomplete entry: " + entry);
				continue;
			}

			String entryPath = entries.getFirst(i);
			// Architecture artifact paths are excluded even when they are leaves under a source
			// path.
			if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(entryPath)) {
				// The value at metricPosition must be a Double for this cast to succeed.
				metricValues.add(entryPath, (Double) entry.getValue(metricPosition));
			}
		}

		return metricValues;

	}

	/** Adds the value of each file to the sum of the first pattern it matches. */
	private static Double[] aggregateMetricValues(PairList<String, Double> metricValues, List<Pattern> patterns) {
		// Each slot starts at 0, so a pattern that matches no file reports 0.0 rather than null.
		Double[] aggregatedValues = new Double[patterns.size()];
		Arrays.fill(aggregatedValues, 0d);
		for (int i = 0; i < metricValues.size(); i++) {
			String uniformPath = metricValues.getFirst(i);
			for (int j = 0; j < patterns.size(); j++) {
				Matcher matcher = patterns.get(j).matcher(uniformPath);
				// find() matches anywhere in the path, and break counts each file only toward its
				// first matching pattern. For example, with patterns "test" and "src", the path
				// "src/test/A.java" adds only to slot 0.
				if (matcher.find()) {
					aggregatedValues[j] += metricValues.getSecond(i);
					break;
				}
			}
		}
		return aggregatedValues;
	}

}
