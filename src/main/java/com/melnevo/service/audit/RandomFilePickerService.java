/*
 * Picks up to ten files at random from below a uniform path. A file is kept only if its Source
 * Lines of Code metric lies in an inclusive range and its path matches a regex. The endpoint
 * supplies a match-all regex when none is given and resolves the history option from the optional
 * commit. The selection step then draws candidate paths without replacement and checks each one
 * against the metric directory index and the public metric schema. It builds a CodeFileInfo for
 * every path that passes.
 */
package com.melnevo.service.audit;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * <p>
 * This API service allows to obtain a number of random files which are
 * within a certain size range.
 * </p>
 */
@Path("api/projects/{project}/random-files")
public class RandomFilePickerService extends ApiBase {

	/** Parameter for setting min-size of files. */
	public static final String MIN_FILE_SIZE_PARAMETER_NAME = "min";

	/** Parameter for setting max-size of files. */
	public static final String MAX_FILE_SIZE_PARAMETER_NAME = "max";

	/** Regex filter parameter name */
	public static final String REGEX_FILTER_PARAMETER_NAME = "regex";

	/** Uniform path filter parameter name */
	public static final String UNIFORM_PATH_PARAMETER_NAME = "uniform-path";

	/** Number of files to be returned. */
	private static final int NUMBER_OF_FILES = 10;

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Select random files.", description = "Select files randomly for manual review in an audit.", tags = {
			"Audit" })
	public List<CodeFileInfo> getRandomFilesInRange(
			@Parameter(description = "The minimum file size in SLoC to be a valid selection.", required = true) @QueryParam(MIN_FILE_SIZE_PARAMETER_NAME) int min,
			@Parameter(description = "The maximum file size in SLoC to be a valid selection.", required = true) @QueryParam(MAX_FILE_SIZE_PARAMETER_NAME) int max,
			@Parameter(description = "Filters the randomly picked files by Java Regex" +
					"(e.g. '*.java' only shows files ending with '.java')", required = true, allowEmptyValue = true) @QueryParam(REGEX_FILTER_PARAMETER_NAME) Pattern regex,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds " +
					"since 1970) for which the data should be provided. This can optionally be prefixed by the name of the " +
					"branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the random files for.", required = true, allowEmptyValue = true) @QueryParam(UNIFORM_PATH_PARAMETER_NAME) UniformPath uniformPath)
			throws StorageException {

		// When the regex parameter is absent it becomes '.*', which finds a match in every path.
		if (regex == null) {
			regex = Pattern.compile(".*");
		}

		// The optional t parameter sets the point in history (and branch) used for every index
		// read below.
		HistoryAccessOption historyOption = determineHistoryOption(commit);

		return selectFilesRandomlyInRange(min, max, regex, historyOption, uniformPath);
	}

	/**
	 * Samples without replacement: each round draws an index uniformly from the remaining keys,
	 * tests that key and then removes it, so no path is tested twice. The loop ends after ten hits
	 * or when the keys run out, so fewer than ten results come back when too few files qualify.
	 * Example: with 25 keys of which 4 qualify, all 25 are drawn and the 4 are returned in draw
	 * order.
	 */
	private List<CodeFileInfo> selectFilesRandomlyInRange(int minFileSize, int maxFileSize, Pattern regex,
			HistoryAccessOption historyOption, UniformPath uniformPath)
			throws StorageException {
		List<CodeFileInfo> result = new ArrayList<>();
		// Get all paths keys
		List<UniformPath> keys = AuditUtils.getSubUniformPaths(getServiceInfo(), historyOption,
				uniformPath.toString());

		// The metric directory index is read at the requested history option, while the schema
		// index is opened with an unbranched copy of that option.
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyOption);
		MetricDirectorySchema schema = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyOption.cloneToUnbranchedAccessOption()).getPublicSchema();

		// Loop until we have 10 files or no keys left
		while (!keys.isEmpty() && result.size() < NUMBER_OF_FILES) {
			// Select an entry randomly
			int random = ThreadLocalRandom.current().nextInt(0, keys.size());
			UniformPath key = keys.get(random);

			// The size check runs before the regex, so a path with a missing or non-numeric metric
			// throws even if the regex would reject it. find() accepts a match anywhere in the
			// path, so 'Test' selects 'src/FooTest.java'.
			if (isWithinFileSizeRange(key.toString(), minFileSize, maxFileSize, metricDirectoryIndex, schema)
					&& regex.matcher(key.toString()).find()) {
				result.add(CodeFileInfo.create(key, metricDirectoryIndex, schema));
			}

			// Removing the drawn key makes the next draw range over the smaller list.
			keys.remove(key);
		}

		return result;
	}

	/**
	 * Returns whether the specified entry is within the configured size. Throws an exception if the
	 * source lines of code metric is missing or not a number.
	 */
	private static boolean isWithinFileSizeRange(String key, int minFileSize, int maxFileSize,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema schema) throws StorageException, AssertionError {

		// The value is read at the position the public schema assigns to the Source Lines of Code
		// metric.
		MetricDirectoryEntry entry = metricDirectoryIndex.getValue(key);
		Object metricValue = entry.getValue(schema.getValuePosition("Source Lines of Code"));

		// A null value fails this assertion, and a non-numeric value raises an HTTP internal
		// server error below, so one bad entry aborts the whole request.
		CCSMAssert.isNotNull(metricValue, "Obtained metric value null.");

		if (!(metricValue instanceof Number)) {
			throw new InternalServerErrorException("Obtained metric Value not a Number.");
		}

		// Check the lines of code size requirement
		Number fileSize = (Number) metricValue;
		// Both bounds are inclusive and the size is truncated by intValue. With min 50 and max
		// 200, sizes 50 and 200 pass, 200.9 becomes 200 and passes, and 201 fails. If min is
		// greater than max, no file passes.
		return minFileSize <= fileSize.intValue() && fileSize.intValue() <= maxFileSize;
	}
}
