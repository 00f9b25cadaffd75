package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapDimensionParams;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * REST endpoint for redundant literals analysis.
 */
@Path("api/projects/{project}/redundant-literals")
public class RedundantLiteralService extends ApiBase {
	private static final String COLOR_GRADATION = "color-gradation";
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Retrieves all redundant literals for the specified project. Optionally
	 * filters literals by include and exclude regular expressions.
	 */
	@GET
	@Operation(summary = "Get redundant literals", description = "Retrieves all redundant literals in the project.", tags = "Audit", responses = {
			@ApiResponse(responseCode = "400", description = "Could not retrieve redundant literals. The analysis is possibly disabled in the analysis profile."),
			@ApiResponse(responseCode = "400", description = "Could not compile submitted regex.")})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<RedundantLiteralInfo> getRedundantLiteralsQuery(
			@BeanParam RedundantLiteralQueryOptions parameters,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		return getRedundantLiterals(parameters, commit);
	}

	/**
	 * Retrieves a redundant literal treemap for the specified project.
	 */
	@GET
	@Path("treemap")
	@Operation(summary = "Get redundant literal treemap", description = "Retrieves a treemap of all redundant literals.", tags = "Audit", responses = {
			@ApiResponse(responseCode = "400", description = "Could not retrieve redundant literals. The analysis is possibly disabled in the analysis profile."),
			@ApiResponse(responseCode = "400", description = "Invalid regular expression used in parameters."),
			@ApiResponse(responseCode = "400", description = "Color metric required but not specified."),
			@ApiResponse(responseCode = "400", description = "Could not compile submitted regex.")})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FilteredTreeMapWrapper getRedundantLiteralTreemap(
			@BeanParam RedundantLiteralQueryOptions parameters,
			@BeanParam TreeMapRequestOptions treemapRequestOptions,
			@BeanParam TreeMapDimensionParams treemapDimensions,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "If color gradation should be used when displaying treemap")
			@QueryParam(COLOR_GRADATION) boolean colorGradation)
			throws StorageException, TreeMapBuilderException {
		// The schema is resolved once here and used twice: to post-process the treemap options and
		// to build the treemap.
		MetricDirectorySchema schema = ResourceServiceUtils
				.getMetricDirectorySchema(parameters.getPath().toString(),
						getProjectStorageSystem());

		// This post-processes treemapRequestOptions against the schema. It must run before the
		// builder below reads areaMetricIndex from those options.
		List<RedundantLiteralInfo> redundantLiteralInfos = loadTreemapParameters(
				parameters, commit, treemapRequestOptions, schema);

		RedundantLiteralTreeMapBuilder redundantLiteralTreeMapBuilder = new RedundantLiteralTreeMapBuilder(
				ResourceServiceUtils.openMetricDirectoryIndex(
						parameters.getPath(), getProjectStorageSystem(),
						determineHistoryOption(commit)), schema,
				treemapRequestOptions.areaMetricIndex, redundantLiteralInfos,
				colorGradation);
		FilteredTreeMapWrapper result = redundantLiteralTreeMapBuilder
				.getWrapper(parameters.getPath().toString());

		// The layout is computed in place on the wrapper's treemap, sized to the requested
		// dimension. The same wrapper is then returned.
		new MixedTreeMapAlgorithm()
				.layout(result.getTreemap(), treemapDimensions.getDimension());
		return result;
	}

	/**
	 * Compute the filtered literals by path. If we query a file we return the
	 * file Content where the Key startsWith the given path. If we query an
	 * architecture component we return the subset of literals of all child
	 * files of the architecture component naive approach.
	 *
	 * @param originalLiterals The literals to be filtered.
	 * @param uniformPath      The path we want the redundant literals for.
	 */
	private PairList<String, CounterSet<String>> filterLiteralsByPath(
			PairList<String, CounterSet<String>> originalLiterals,
			String uniformPath, boolean localScopeMetric,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The same list instance is returned, not a filtered copy.
		if (uniformPath.isEmpty()) {
			// We do not need to filter anything if we want to look at the
			// whole system.
			return originalLiterals;
		}
		Function<Predicate<String>, PairList<String, CounterSet<String>>> filterLiteralsWithPredicate = predicate -> {
			PairList<String, CounterSet<String>> result = new PairList<>();
			originalLiterals.forEach(
					// predicate is applied on the list of possibly duplicated
					// files in which the literal occurred
					pair -> {
						// In local scope, a literal is kept only if every file it occurs in
						// satisfies the predicate, so it is confined to the path. Otherwise, one
						// matching file is enough. A literal with no file keys passes allMatch but
						// fails anyMatch.
						if (localScopeMetric) {
							if (pair.getSecond().getKeys().stream()
									.allMatch(predicate)) {
								// The whole counter set is kept, including counts from files
								// outside the path. This is why the occurrence totals later ignore
								// the current path.
								result.add(pair.getFirst(), pair.getSecond());
							}
						} else {
							if (pair.getSecond().getKeys().stream()
									.anyMatch(predicate)) {
								result.add(pair.getFirst(), pair.getSecond());
							}
						}
					});
			return result;
		};

		// Architecture component paths are expanded to their concrete source paths and matched
		// exactly. Plain paths are matched by prefix.
		if (ArchitectureMetricsUtils
				.isArchitectureArtifactPath(uniformPath)) {
			Set<String> sourcePaths = new HashSet<>(ArchitectureMetricsUtils
					.getArchitectureFreeSourcePaths(uniformPath,
							getProjectStorageSystem(), historyAccessOption));
			return filterLiteralsWithPredicate
					.apply(sourcePaths::contains);
		} else {
			// This is a plain string prefix, so "src/a" also matches "src/ab/X.java".
			return filterLiteralsWithPredicate
					.apply(fileName -> fileName.startsWith(uniformPath));
		}
	}

	/**
	 * Retrieves the redundant literals for the project.
	 *
	 * @param parameters  The redundant literal options.
	 * @param commit      An optional timestamp to limit the data returned.
	 * @return A {@link List} of {@link RedundantLiteralInfo}.
	 * @throws StorageException If accessing the storage fails.
	 */
	private List<RedundantLiteralInfo> getRedundantLiterals(
			RedundantLiteralQueryOptions parameters,
			UnresolvedCommitDescriptor commit)
			throws BadRequestException, StorageException {
		// The index only exists when the analysis is enabled. Without it the request fails with
		// 400 instead of returning an empty list.
		if (!projectIndexExists("redundantliterals")) {
			LOGGER.error(
					"Error retrieving redundant literals. Did you enable the analysis in the analysis profile ('Other options')?");
			throw new BadRequestException(
					"Error retrieving redundant literals. Did you enable the analysis in the analysis profile ('Other options')?");
		}

		Pattern includeLiteralPattern = parameters.getIncludeRegex();
		Pattern excludeLiteralPattern = parameters.getExcludeRegex();

		// The path is cleaned first, so the prefix comparison against uniform paths works on the
		// normalized form.
		String cleanPath = UniformPathUtils
				.cleanPath(parameters.getPath().toString());
		PairList<String, CounterSet<String>> literalAndInfos = getLiteralInfos(
				parameters.isLocalScopeMetric(), cleanPath,
				determineHistoryOption(commit));

		List<RedundantLiteralInfo> redundantLiterals = new ArrayList<>();
		for (int i = 0; i < literalAndInfos.size(); i++) {
			String literal = literalAndInfos.getFirst(i);

			// If we have a pattern include it.
			assert includeLiteralPattern != null;
			// find() accepts a match anywhere in the literal. A null exclude pattern excludes
			// nothing, while the include pattern must be present.
			if (!includeLiteralPattern.matcher(literal).find() || (
					excludeLiteralPattern != null && excludeLiteralPattern
							.matcher(literal).find())) {
				continue;
			}

			// getTotal() sums the occurrences over all files of the literal, not only those under
			// the requested path.
			CounterSet<String> occurrencesByFile = literalAndInfos.getSecond(i);

			// a) filter by the number of occurrences of the literal,
			// ignoring the current path
			if (occurrencesByFile.getTotal() < parameters
					.getMinOccurrences()) {
				continue;
			}

			// b) filter by size of the literal, ignoring the current path,
			// there '- 2' is present because the length also includes the
			// two quote chars.
			if (literal.length() - 2 < parameters.getMinLiteralSize()) {
				// For example, a literal of length 5 counts as size 3. With a minimum size of 4 it
				// is skipped.
				continue;
			}

			RedundantLiteralInfo redundantLiteralInfo = new RedundantLiteralInfo(
					literal, occurrencesByFile.getTotal(),
					new ArrayList<>(occurrencesByFile.getKeys()));
			redundantLiterals.add(redundantLiteralInfo);
		}

		// deterministic order
		Comparator<RedundantLiteralInfo> byOccurrencesReversed =
				Comparator.comparingInt(RedundantLiteralInfo::getOccurrences)
						.reversed();
		// List.sort is stable. Literals with equal occurrence counts therefore keep the index
		// order, and the most frequent literal comes first.
		redundantLiterals.sort(byOccurrencesReversed);
		return redundantLiterals;
	}

	/**
	 * Gets the treemap parameters.
	 * <p>
	 * Postprocessing of the treemap options must be made before the redundant
	 * literals are retrieved.
	 */
	private List<RedundantLiteralInfo> loadTreemapParameters(
			RedundantLiteralQueryOptions parameters,
			UnresolvedCommitDescriptor commit,
			TreeMapRequestOptions treemapRequestOptions,
			MetricDirectorySchema schema)
			throws StorageException, BadRequestException {
		treemapRequestOptions.postProcess(schema, false);
		return getRedundantLiterals(parameters, commit);
	}

	/**
	 * Gets the literals together with a counter of their occurrences per file,
	 * filtered by the given path.
	 *
	 * @param localScopeMetric This switch decides if the literal has to occur
	 *                         only in this folder or if the literal is
	 *                         redundant if it occurs in this folder.
	 */
	private PairList<String, CounterSet<String>> getLiteralInfos(
			boolean localScopeMetric,
			String cleanPath,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		// All index entries are loaded and filtered in memory, regardless of how narrow the
		// requested path is.
		PairList<String, CounterSet<String>> literalAndInfos =
				openProjectIndex(RedundantLiteralIndex.class,
						historyAccessOption).getAllEntries();
		return filterLiteralsByPath(literalAndInfos, cleanPath,
				localScopeMetric, historyAccessOption);
	}

	/**
	 * Value class for a redundant literal.
	 */
	@ExportToTypeScript
	public static class RedundantLiteralInfo {

		private static final String LITERAL_PROPERTY = "literal";
		private static final String OCCURRENCES_PROPERTY = "occurrences";
		private static final String FILES_PROPERTY = "files";

		/**
		 * The literal.
		 */
		@JsonProperty(LITERAL_PROPERTY)
		private final String literal;

		/**
		 * The occurrences.
		 */
		@JsonProperty(OCCURRENCES_PROPERTY)
		private final int occurrences;

		/**
		 * The files in which the literal occurs.
		 */
		@JsonProperty(FILES_PROPERTY)
		private final List<String> files;

		/**
		 * The list is stored as passed in. getFiles() exposes it only through an unmodifiable
		 * view.
		 */
		@JsonCreator
		public RedundantLiteralInfo(@JsonProperty(LITERAL_PROPERTY) String literal,
									@JsonProperty(OCCURRENCES_PROPERTY) int occurrences,
									@JsonProperty(FILES_PROPERTY) List<String> files) {
			this.literal = literal;
			this.occurrences = occurrences;
			this.files = files;
		}

		public List<String> getFiles() {
			return CollectionUtils.asUnmodifiable(files);
		}

		public String getLiteral() {
			return literal;
		}

		public int getOccurrences() {
			return occurrences;
		}

	}
}
