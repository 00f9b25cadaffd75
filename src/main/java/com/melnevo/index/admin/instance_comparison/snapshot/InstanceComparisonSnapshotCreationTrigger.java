/*
 * Runs one snapshot job: it loads the snapshot by id, gathers per-project properties from
 * configuration and from stored findings and metrics, and stores them with a final status. execute
 * collects into a separate map first and only then re-reads the snapshot, so changes the service
 * made meanwhile to the stored object are kept. collectProperties filters projects and reads their
 * configuration, and collectResults adds findings and metric totals read at the end time.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Fills the snapshot whose id is the argument of the job: for each project of its options that matches the
 * patterns, the properties that two instances should share: name, alias, analysis profile, connectors and, at the
 * newest commit of the default branch not after the end time, the findings of each path and the metric totals.
 */
public class InstanceComparisonSnapshotCreationTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The job argument is the snapshot id.
		String id = job.getArgument();
		InstanceComparisonSnapshotCreationIndex index = indexLayer
				.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		InstanceComparisonSnapshotCreation snapshot = index.getValue(id);
		if (snapshot == null) {
			getLogger().error("There is no snapshot " + id + ".");
			return;
		}
		// Results go into a local map rather than the loaded snapshot, because that object is
		// replaced by the re-read below.
		Map<String, Map<String, String>> properties = new TreeMap<>();
		EInstanceComparisonStatus status = EInstanceComparisonStatus.SUCCESS;
		String error = null;
		try {
			collectProperties(snapshot.getOptions(), properties);
		} catch (PatternSyntaxException e) {
			status = EInstanceComparisonStatus.FAILURE;
			error = "Invalid project pattern: " + e.getMessage();
		}
		// Read again, as the service may have added comparison ids or deleted the snapshot meanwhile.
		snapshot = index.getValue(id);
		// If the snapshot was deleted meanwhile, the collected data is dropped.
		if (snapshot != null) {
			snapshot.getProjectProperties().putAll(properties);
			snapshot.setStatus(status, error);
			index.setValue(id, snapshot);
		}
	}

	/** Collects the properties of the projects of the options. */
	private void collectProperties(InstanceComparisonSnapshotCreationOptions options,
			Map<String, Map<String, String>> properties) throws StorageException {
		// Both patterns are compiled once, before any project is read, so a bad pattern fails
		// before any work is done.
		Pattern inclusion = compile(options.getProjectInclusionPattern());
		Pattern exclusion = compile(options.getProjectExclusionPattern());
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		for (String idOrAlias : options.getProjects()) {
			// Entries that do not resolve are skipped without notice, and a match on the exclusion
			// pattern wins over one on the inclusion pattern.
			ProjectInfo project = projectIndex.resolveProject(idOrAlias);
			if (project == null || (inclusion != null && !inclusion.matcher(project.getId()).matches())
					|| (exclusion != null && exclusion.matcher(project.getId()).matches())) {
				continue;
			}
			ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(project.getId(),
					indexLayer);
			Map<String, String> projectProperties = new TreeMap<>();
			projectProperties.put("name", configuration.getName());
			// String.valueOf turns a missing alias or profile into the text "null", so two missing
			// values compare as equal strings; connectors are compared as their JSON text.
			projectProperties.put("alias", String.valueOf(configuration.getAlias()));
			projectProperties.put("analysis profile", String.valueOf(configuration.getAnalysisProfileName()));
			projectProperties.put("connectors", JsonUtils.serializeToJSON(configuration.getConnectors()));
			collectResults(project.getId(), options.getEndTimestamp(), projectProperties);
			// Properties are keyed by the resolved id, so an id and an alias of the same project
			// yield one entry, and the later one wins.
			properties.put(project.getId(), projectProperties);
		}
	}

	/** Adds the findings of each path and the metric totals of the project at the end time to its properties. */
	private void collectResults(String projectId, long endTimestamp, Map<String, String> projectProperties)
			throws StorageException {
		CommitResolvingStorageSystem storage = indexLayer.openProjectStorageSystem(projectId);
		// All result reads use this option, so findings and metrics both come from the default
		// branch as of endTimestamp.
		HistoryAccessOption option = HistoryAccessOption.readTimestamp(
				storage.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName(), endTimestamp);
		for (Pair<String, List<TrackedFinding>> findings : storage.openProjectIndex(TrackedFindingsIndex.class, option)
				.getAllEntries()) {
			// Each finding becomes group, message and location on one line. The lines are sorted,
			// so the stored order of the findings does not change the value.
			projectProperties.put("findings in " + findings.getFirst(), findings.getSecond().stream().map(
					finding -> finding.getGroupName() + ": " + finding.getMessage() + " at " + finding.getLocationString())
					.sorted().collect(Collectors.joining("\n")));
		}
		MetricDirectoryEntry totals = storage.openProjectIndex(MetricDirectoryIndex.class, option).getValue("");
		MetricDirectorySchema schema = storage.openProjectIndex(MetricSchemaIndex.class,
				MetricSchemaIndex.METRIC_SCHEMA_NAME, null).getSchema(true);
		// The totals are a positional array, and position i is named by schema entry i. If there
		// are no totals, no metric properties are added.
		for (int i = 0; totals != null && i < totals.getValues().length; i++) {
			projectProperties.put("metric " + schema.getEntry(i).getName(),
					String.valueOf(totals.getValue(i)));
		}
	}

	/** Returns the pattern, or null if none is given. */
	private static Pattern compile(String pattern) {
		// An empty pattern counts as none; compiled as is, it would match only an empty id and so
		// drop every project or none. Pattern.compile throws PatternSyntaxException for bad
		// syntax, which execute catches.
		if (pattern == null || pattern.isEmpty()) {
			return null;
		}
		return Pattern.compile(pattern);
	}
}
