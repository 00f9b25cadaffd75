/*
 * Builds per-project benchmark results for one metric, shared by the JSON and CSV benchmark
 * endpoints. getBenchmarkResults opens the global project index once and processes the
 * non-anonymised IDs first, then the anonymised ones. Each ID is resolved and then kept only with
 * VIEW permission on its ID or alias. An anonymised project's name is replaced by a letter and
 * number taken from its position among the index keys. The metric value, language and timestamp
 * are read at the HEAD of the project's default branch. Projects the user may not view, or whose
 * metric directory has no root entry, are left out silently, so the output can be shorter than the
 * input.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.core.migration.EMelnevoVersion;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionLookup;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains business logic for the {@link MetricBenchmarkService} and the {@link
 * MetricBenchmarkCsvExportService}.
 */
public class MetricBenchmarkComputation {

    /** The number of different letters used for anonymized project names. */
    private static final int NUM_CHARACTERS = 26;

    /** Contains information about the Melnevo service's storage */
    private final ISolmeRioServiceInfo serviceInfo;

    /** Stores the permissions */
    private final PermissionLookup<EProjectPermission> permissionLookup;

    /** Constructor */
    public MetricBenchmarkComputation(ISolmeRioServiceInfo storageInfo,
										 PermissionLookup<EProjectPermission> permissionLookup) {
        // Both collaborators are fixed for the object's lifetime, so one instance serves one
        // caller's permission view.
        this.serviceInfo = storageInfo;
        this.permissionLookup = permissionLookup;
    }

    /** Returns the benchmark results according to a metric */
    public List<ProjectBenchmarkDownloadService.BenchmarkResult> getBenchmarkResults(String metricName, List<String> nonAnonymizedProjectIds,
                                                                                        List<String> anonymizedProjectIds)
            throws ServiceException, StorageException {
        // The index is opened once and passed to both passes, which also use it to compute
        // anonymised names.
        ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
        List<ProjectBenchmarkDownloadService.BenchmarkResult> benchmarkResults = new ArrayList<>();

        // Non-anonymised results always precede anonymised ones in the returned list, regardless
        // of how the IDs were interleaved by the caller.
        benchmarkResults.addAll(getBenchmarkResults(metricName, nonAnonymizedProjectIds, projectIndex, false));
        benchmarkResults.addAll(getBenchmarkResults(metricName, anonymizedProjectIds, projectIndex, true));
        return benchmarkResults;
    }

    /** Returns the benchmark data of projects */
    private List<ProjectBenchmarkDownloadService.BenchmarkResult> getBenchmarkResults(String metricName,
                                                                                         List<String> projectIds,
                                                                                         ProjectIndex projectIndex,
                                                                                         boolean anonymize)
            throws StorageException, ServiceException {
        List<ProjectBenchmarkDownloadService.BenchmarkResult> benchmarkResults = new ArrayList<>();
        for (String projectId : projectIds) {
            // The requested ID may be an alias. The resolved ProjectInfo supplies the canonical ID
            // used for storage access and anonymisation.
            ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
            // Projects without VIEW permission are dropped without an error, so callers cannot
            // tell them apart from projects lacking metric data.
            if (!isPermissionCheckSuccessful(projectInfo)) {
                continue;
            }
            String projectName = projectInfo.getName();
            if (anonymize) {
                // The canonical ID, not the requested string, determines the anonymised name, so
                // an alias and its ID get the same name.
                projectName = getAnonymizedProjectName(projectInfo.getId(), projectIndex);
            }
            // An empty optional, meaning the metric directory has no root entry, drops the project
            // from the results.
            getBenchmarkResultsFor(projectInfo, metricName, projectName)
                    .ifPresent(result -> benchmarkResults.add(result));
        }
        return benchmarkResults;
    }

    /** Checks the permission for a project */
    private boolean isPermissionCheckSuccessful(ProjectInfo projectInfo) {
        // Permissions are looked up under both the ID and the alias because either may carry the
        // VIEW grant.
        Set<EProjectPermission> permissions = permissionLookup.getPermissions(projectInfo.getId());
        Set<EProjectPermission> aliasPermissions = permissionLookup.getPermissions(projectInfo.getAlias());

        // Access requires VIEW permission on the project ID or on its alias.
        return permissions.contains(EProjectPermission.VIEW) || aliasPermissions.contains(EProjectPermission.VIEW);
    }

    /** Returns the anonymized name of a project */
    protected static String getAnonymizedProjectName(String projectId, ProjectIndex projectIndex)
            throws StorageException {
        // The name is derived from the position of the project ID among the stored project keys, so adding projects
        // may shift the names of other projects.
        int index = projectIndex.getAllKeys().indexOf(projectId);
        return getAnonymizedProjectName(index);
    }

    /** Returns the anonymized name of a project: a letter followed by a number. */
    protected static String getAnonymizedProjectName(int indexOfProject) {
        // The letter cycles through A to Z and the number counts full cycles. Index 0 gives "A0",
        // index 25 gives "Z0", and index 27 gives letter 1 ('B') and number 1, so "B1".
        int letterIndex = indexOfProject % NUM_CHARACTERS;
        // Integer division already truncates, so index 53 gives 2 and the name "B2".
        int number = (int) Math.floor(indexOfProject / NUM_CHARACTERS);
        return Character.toString((char) ('A' + letterIndex)) + number;
    }

    /** Returns the benchmark results for one project and one metric */
    private Optional<ProjectBenchmarkDownloadService.BenchmarkResult> getBenchmarkResultsFor(ProjectInfo projectInfo,
																							String metricName,
																							String projectName)
            throws StorageException, ServiceException {
        // Reading HEAD of the default branch makes every compared project use its newest state.
        SchemaAwareStorageSystem projectStorage = serviceInfo.getProjectStorageSystem(projectInfo.getId());
        CommitDescriptorIndex commitDescriptorIndex = projectStorage.openProjectIndex(CommitDescriptorIndex.class,
				null);
        HistoryAccessOption historyAccess = HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());

        Optional<Object> metricValue = getMetricValue(metricName, projectStorage, historyAccess);
        if (!metricValue.isPresent()) {
            return Optional.empty();
        }

        ELanguage language = getLanguageOfProject(projectInfo.getId());
        long timestamp = getTimeStampOfProject(projectStorage, historyAccess);
        // The current product version and the profile language are recorded alongside the value,
        // and the anonymised or real name becomes the project label.
        ProjectBenchmarkDownloadService.BenchmarkResult result = new ProjectBenchmarkDownloadService.BenchmarkResult(
																									  projectName, "",
																									  timestamp,
																									  EMelnevoVersion
																											  .CURRENT_VERSION,
																									  language);
        // Exactly one metric is added per result, which the CSV export asserts when it writes each
        // row.
        result.addMetricValue(metricName, metricValue.get());

        return Optional.of(result);
    }

    /** Returns the timestamp of a project */
    private static long getTimeStampOfProject(SchemaAwareStorageSystem projectStorage,
												 HistoryAccessOption historyAccess)
            throws StorageException {
        // As in the projects listing, a read-HEAD option takes the newest repository-log timestamp
        // instead of its own.
        long timestamp = historyAccess.getTimestamp();
        if (historyAccess.isReadHead()) {
            RepositoryLogIndex logIndex = projectStorage
					.openProjectIndex(RepositoryLogIndex.class, null);
            timestamp = logIndex.getNewestTimestamp();
        }
        return timestamp;
    }

    /** Returns the language of a project */
    private ELanguage getLanguageOfProject(String projectName) throws StorageException {
        // The caller passes the project ID here, and the configuration is looked up by that ID.
        ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(projectName, serviceInfo.getIndexLayer());
        AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();
        // Returns one language of the embedded profile; unlike the projects listing, a profile
        // with several languages is not rejected.
        return CollectionUtils.getAny(analysisProfile.getLanguages());
    }

    /** Returns the metric value from a metric */
    private static Optional<Object> getMetricValue(String metricName, SchemaAwareStorageSystem projectStorage,
												   HistoryAccessOption historyAccess)
            throws StorageException {
        // The metric directory is read at the requested history point.
        MetricDirectoryIndex metricDirectoryIndex = projectStorage
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccess);
        // The entry under the empty-string key is taken, and a null result means no metrics are
        // stored at that point.
        MetricDirectoryEntry metrics = metricDirectoryIndex.getValue("");
        if (metrics == null) {
            return Optional.empty();
        }
        // The schema index is opened with an unbranched copy of the access option. The schema's
        // value position for the metric name selects which slot of the entry is returned.
        MetricSchemaIndex metricSchemaIndex = projectStorage
				.openProjectIndex(MetricSchemaIndex.class, "metric-schema", historyAccess.cloneToUnbranchedAccessOption());
        MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();
        return Optional.of(metrics.getValue(schema.getValuePosition(metricName)));
    }
}
