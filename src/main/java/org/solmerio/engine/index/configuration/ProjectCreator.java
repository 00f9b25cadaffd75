/*
 * createProject and refreshProject run the same steps: look up the id, check the alias, optionally
 * load the connectors, build a ProjectInfo, store the configuration, write the ProjectInfo, and
 * optionally send RELOAD. The configuration is written before the project entry, so an entry
 * appears only once its configuration is stored. The user is only passed on to connector loading.
 */
package org.solmerio.engine.index.configuration;

import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates projects from their configuration and stores changed configurations: the project index holds the
 * project's identity, the project's {@link MetaIndex} its configuration. The scheduler is told to (re)load the
 * project, which schedules its analysis.
 */
public class ProjectCreator {

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The user on whose behalf projects are created, if any. */
	private final Optional<String> user;

	/** Constructor. */
	public ProjectCreator(IndexLayer indexLayer, SpecificationLoader specificationLoader, Optional<String> user,
			EInitializationReason reason) {
		this.indexLayer = indexLayer;
		this.user = user;
	}

	/** Creates the project after checking that its connectors load, and starts its analysis. */
	public void createProject(ProjectConfiguration configuration)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// Validates and starts the analysis.
		createProject(configuration, true, true);
	}

	/**
	 * Creates the project, without the stores that a deleted project of its id left. With validate, its connectors
	 * must load. With startAnalysis, the scheduler is told to load the project at once; otherwise the caller does so
	 * later.
	 */
	public void createProject(ProjectConfiguration configuration, boolean validate, boolean startAnalysis)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		// Only an entry under exactly this id blocks creation.
		if (projectIndex.getProjectWithoutAliasResolution(configuration.getId()) != null) {
			throw new ProjectConfigurationException("A project with id " + configuration.getId() + " already exists.");
		}
		checkAliasUnused(projectIndex, configuration);
		if (validate) {
			// The connectors are loaded only as a check and the result is discarded; a failure
			// propagates before anything is written.
			ProjectConfiguration.retrieveConnectors(indexLayer, user.orElse(null), configuration, false);
		}
		// An empty alias is stored as null, so an empty alias and a missing alias both mean no
		// alias.
		ProjectInfo projectInfo = new ProjectInfo(configuration.getId(), emptyToNull(configuration.getAlias()),
				configuration.getName());
		// The creation time is set only here; refreshProject carries it over.
		projectInfo.setCreationTimestamp(System.currentTimeMillis());
		// This must run before storeConfiguration because it removes every store, the meta index
		// included; in the other order it would delete the configuration just written.
		indexLayer.openProjectStorageSystem(configuration.getId()).removeStores(storeName -> true);
		storeConfiguration(configuration);
		// The entry is written last, after its configuration exists.
		projectIndex.setProject(projectInfo);
		if (startAnalysis) {
			SchedulerCommunicator.sendSchedulerCommand(indexLayer.getMessageBroker(), ESchedulerCommand.RELOAD,
					configuration.getId());
		}
	}

	/**
	 * Stores the changed configuration of an existing project. With reloadScheduler, the scheduler is told to load
	 * it; otherwise a re-analysis follows.
	 */
	public void refreshProject(ProjectConfiguration configuration, boolean validate, boolean reloadScheduler)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(configuration.getId());
		// An unknown id throws instead of creating a project.
		if (projectInfo == null) {
			throw new ProjectConfigurationException("Project not found: " + configuration.getId());
		}
		// The check skips the project itself, so keeping its current alias passes.
		checkAliasUnused(projectIndex, configuration);
		if (validate) {
			ProjectConfiguration.retrieveConnectors(indexLayer, user.orElse(null), configuration, false);
		}
		// The id comes from the stored entry; the alias and the name come from the new
		// configuration.
		ProjectInfo newProjectInfo = new ProjectInfo(projectInfo.getId(), emptyToNull(configuration.getAlias()),
				configuration.getName());
		// The creation time and the reanalyzing mark are copied over so that a refresh does not
		// reset them.
		newProjectInfo.setCreationTimestamp(projectInfo.getCreationTimestamp());
		newProjectInfo.setReanalyzing(projectInfo.isReanalyzing());
		// Unlike createProject, no stores are removed here, so existing analysis data stays.
		storeConfiguration(configuration);
		projectIndex.setProject(newProjectInfo);
		if (reloadScheduler) {
			SchedulerCommunicator.sendSchedulerCommand(indexLayer.getMessageBroker(), ESchedulerCommand.RELOAD,
					configuration.getId());
		}
	}

	/** Throws if another project that is not being deleted has the alias of the configuration. */
	private static void checkAliasUnused(ProjectIndex projectIndex, ProjectConfiguration configuration)
			throws StorageException, ProjectConfigurationException {
		String alias = configuration.getAlias();
		// A null or empty alias skips the check, so any number of projects may have no alias.
		if (alias == null || alias.isEmpty()) {
			return;
		}
		for (ProjectInfo other : projectIndex.getAllEntries().extractSecondList()) {
			// If project "b" has alias "x", project "a" cannot take "x"; if "b" is being deleted,
			// or the project holding "x" is "a" itself, "x" passes.
			if (!other.isDeleting() && alias.equals(other.getAlias()) && !other.getId().equals(configuration.getId())) {
				throw new ProjectConfigurationException("The alias is already in use by another project!");
			}
		}
	}

	/** Stores the configuration in the project's meta index, with the current version of its named profile embedded. */
	private void storeConfiguration(ProjectConfiguration configuration) throws StorageException {
		// If the profile is not found, the configuration keeps whatever embedded profile it
		// already had.
		AnalysisProfile profile = indexLayer.openAnalysisProfileIndex().getValue(configuration.getAnalysisProfileName());
		if (profile != null) {
			configuration.setEmbeddedProfile(profile);
		}
		// The configuration is stored as the single value of the project's meta index, typed as
		// ProjectConfiguration.
		indexLayer.openNonHistorizedProjectIndex(MetaIndex.class, configuration.getId()).setValue(configuration,
				ProjectConfiguration.class);
	}

	/** Returns null for an empty string. */
	private static String emptyToNull(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		return value;
	}
}
