/*
 * Base for services that list groups of files below a path that share some property. The pipeline
 * collects all sub paths and keeps those that match an optional regular expression. It then lets
 * the subclass group them in groupPaths, drops groups with fewer than two files, attaches metric
 * data to each file and finally sorts. Subclasses only decide the grouping key; filtering,
 * enrichment and ordering stay in this class.
 */
package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service base class for services returning files with the same properties.
 * 
 */
public abstract class FilesWithIdenticalPropertyServiceBase extends ApiBase {

	/**
	 * Name of the parameter which can be specified to filter the uniform path
	 * with a regular expression
	 */
	public static final String PARAM_NAME_REGEX_FILTER = "regex";

	/**
	 * Finds groups of files with identical properties below the given uniform
	 * path and returns them enriched with metric information.
	 */
	protected List<FileGroup> findFilesWithIdenticalProperties(String regex, HistoryAccessOption historyOption,
			UniformPath uniformPath) throws StorageException {
		// Collects all files below the given path, read with the same history option that the
		// metrics use later.
		List<UniformPath> uniformPaths = AuditUtils.getSubUniformPaths(getServiceInfo(),
				historyOption, uniformPath.toString());

		// The list is filtered in place inside this call, so it must be modifiable.
		Map<String, Set<UniformPath>> fileGroups = findAndGroupFilesNames(uniformPaths, regex);
		List<FileGroup> fileGroupsWithMetrics = enrichWithMetricInformation(fileGroups, historyOption);
		// Sorting comes last because the file order depends on the metric values added during
		// enrichment.
		applySorting(fileGroupsWithMetrics);

		return fileGroupsWithMetrics;
	}

	private static void applySorting(List<FileGroup> fileGroups) {
		// Groups are ordered first; then the files inside each group are ordered separately.
		Collections.sort(fileGroups, new FileGroupComparator());
		for (FileGroup fileGroup : fileGroups) {
			Collections.sort(fileGroup.files, new FilesComparator());
		}
	}

	/**
	 * Returns a {@link List} of {@link FileGroup}s enriched with metric
	 * information from the metric directory index.
	 */
	private List<FileGroup> enrichWithMetricInformation(Map<String, Set<UniformPath>> fileGroups,
			HistoryAccessOption historyOption) throws StorageException {

		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyOption);

		// The schema is read through an unbranched copy of the history option, while the directory
		// metrics use the option as given.
		MetricDirectorySchema schema = openProjectIndex(MetricSchemaIndex.class,
				"metric-schema", historyOption.cloneToUnbranchedAccessOption()).getPublicSchema();

		List<FileGroup> result = new ArrayList<>();
		for (Map.Entry<String, Set<UniformPath>> entry : fileGroups.entrySet()) {
			// Creates one FileGroup per remaining key, named after the key, in the map's iteration
			// order; applySorting sets the final order later.
			FileGroup group = new FileGroup(entry.getKey());
			result.add(group);

			for (UniformPath uniformPath : entry.getValue()) {
				// Each file's metric values are looked up in the directory index and described by
				// the public schema.
				group.addFileInfo(CodeFileInfo.create(uniformPath, metricDirectoryIndex, schema));
			}
		}

		return result;
	}

	/**
	 * Filters the given paths by the regular expression, groups them and
	 * removes groups with only one file.
	 */
	protected Map<String, Set<UniformPath>> findAndGroupFilesNames(
			List<UniformPath> uniformPaths, String regex) throws StorageException {
		// Filtering before grouping means that files excluded by the regex never count toward a
		// group's size.
		filterUniformPathsByRegex(uniformPaths, regex);
		Map<String, Set<UniformPath>> fileGroups = groupPaths(uniformPaths);
		filterFileGroups(fileGroups);
		return fileGroups;
	}

	/**
	 * Filters and groups the given {@link UniformPath}s.
	 */
	protected abstract Map<String, Set<UniformPath>> groupPaths(List<UniformPath> uniformPaths) throws StorageException;

	/**
	 * Removes all groups that have only one file.
	 */
	protected void filterFileGroups(Map<String, Set<UniformPath>> fileGroups) {
		// Groups holding a single path are removed; because the values are sets, a path added
		// twice counts only once.
		fileGroups.entrySet().removeIf(entry -> entry.getValue().size() < 2);
	}

	/**
	 * Filter the given uniformPaths to only return matching ones.
	 */
	private static void filterUniformPathsByRegex(List<UniformPath> uniformPaths, String regex) {
		// An empty regex turns filtering off.
		if (!StringUtils.isEmpty(regex)) {
			Pattern pattern = Pattern.compile(regex);
			// find accepts a match anywhere in the path, so 'Test' keeps 'src/FooTest.java';
			// anchors in the pattern are needed for a full-path match.
			uniformPaths.removeIf(entry -> !pattern.matcher(entry.toString()).find());
		}
	}

	/**
	 * Comparator sorting {@link FileGroup}s by size and name.
	 */
	private static class FileGroupComparator implements Comparator<FileGroup> {
		/** {@inheritDoc} */
		@Override
		public int compare(FileGroup o1, FileGroup o2) {
			// Larger groups come first, with ties broken by name: groups of size 3 'b', size 3 'a'
			// and size 2 'c' sort as a, b, c.
			return Comparator.<FileGroup, Integer> comparing((fileGroup) -> fileGroup.getFiles().size(),
					Comparator.reverseOrder())
					.thenComparing(FileGroup::getName)
					.compare(o1, o2);
		}
	}

	/**
	 * Comparator sorting {@link CodeFileInfo}s by clone-coverage, sloc, and path.
	 */
	private static class FilesComparator implements Comparator<CodeFileInfo> {
		/** {@inheritDoc} */
		@Override
		public int compare(CodeFileInfo o1, CodeFileInfo o2) {
			// Files with the highest clone coverage come first, then those with the most source
			// lines, with ascending path as the final tie-breaker.
			return Comparator.comparing(
					CodeFileInfo::getCloneCoverage, Comparator.reverseOrder())
					.thenComparing(CodeFileInfo::getSourceLinesOfCode, Comparator.reverseOrder())
					.thenComparing(CodeFileInfo::getUniformPath)
					.compare(o1, o2);
		}
	}

}
