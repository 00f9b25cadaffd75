/*
 * Lists every project whose embedded analysis profile is a single-language benchmark profile, as a
 * downloadable JSON array. The process method walks all entries of the global project index and
 * calls getProjectDescription, which reads the profile, opens the default-branch HEAD and derives
 * the newest repository timestamp. For each kept project, getMetaDataFor scans the XML files of a
 * configured meta-data directory. It matches a file to the project by normalising the file's
 * company and system name with transformProjectId and comparing that to the project ID. A matching
 * description is copied into the project's ProjectDescription through addMetaData before
 * serialisation.
 */
package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Returns the projects with benchmark analysis profiles and external meta-data.
 */
@ASolmeRioService(id = "benchmark-projects", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the projects with benchmark analysis profiles and external meta-data.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A JSON file with information for all projects.", description = "Project information.")
@SuppressWarnings("unused")
public class BenchmarkProjectsService extends SolmeRioServiceBase {

	/**
	 * Read once when the class loads; without the system property the relative path "projects" is
	 * used, which java.io.File resolves against the process working directory.
	 */
	private static final String META_DATA_DIRECTORY = System
			.getProperty("com.melnevo.benchmark.meta-data-dir", "projects");

	/** Regex which is used to create prettier IDs from strings */
	private static final String PROJECT_ID_REGEX = "[^a-zA-Z0-9]+";

	/**
	 * Builds one entry per benchmark project, with meta-data added when a file matches, and
	 * returns the list as a JSON file download.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Iterates the value side of the global project index, so each stored project is inspected
		// once.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		List<ProjectDescription> results = new ArrayList<>();

		// Projects without a benchmark profile are skipped before any meta-data file is read.
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			Optional<ProjectDescription> projectDescription = getProjectDescription(projectInfo);
			if (!projectDescription.isPresent()) {
				continue;
			}

			// A SolmeRioException here comes from the meta-data directory check, so a missing
			// directory fails the whole request rather than one project. Per-file read errors
			// never reach this catch because anyMetaDataMatches logs and skips them.
			try {
				Optional<SystemDescription> metaData = getMetaDataFor(projectInfo.getId());
				metaData.ifPresent(systemDescription -> projectDescription.get().addMetaData(systemDescription));
			} catch (SolmeRioException e) {
				throw new BadRequestException("Error while retrieving the description of system " + projectInfo.getName(), e);
			}
			// The project is added even when no meta-data file matched; its meta-data fields then
			// keep their defaults.
			results.add(projectDescription.get());
		}

		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(results),
				HttpResult.getFileDownloadHeader("project-data", "json"));
	}

	/** Returns the project description if the project uses a benchmark profile */
	private Optional<ProjectDescription> getProjectDescription(ProjectInfo projectInfo) throws StorageException {
		// The HEAD of the default branch is used, so the timestamp reflects the newest state of
		// that branch.
		SchemaAwareStorageSystem projectStorage = getProjectStorageSystem(projectInfo.getId());
		CommitDescriptorIndex commitDescriptorIndex = projectStorage.openProjectIndex(CommitDescriptorIndex.class,
				null);
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());
		AnalysisProfile analysisProfile = getAnalysisProfile(projectInfo.getId());
		// The profile name test ignores case, for example "Java Benchmark" qualifies. Requiring
		// exactly one language makes the getAny call below return that single language.
		if (analysisProfile.getName().toLowerCase().contains("benchmark") && analysisProfile.getLanguages().size() == 1) {
			return Optional.of(
					new ProjectDescription(projectInfo.getId(), projectInfo.getName(),
							getNewestTimestamp(projectStorage, historyAccess), EMelnevoVersion.CURRENT_VERSION,
							CollectionUtils.getAny(analysisProfile.getLanguages())));
		}

		return Optional.empty();
	}

	/** Returns the analysis profile of a specific project */
	private AnalysisProfile getAnalysisProfile(String projectId) throws StorageException {
		// The profile is taken from the project's embedded configuration in the index layer, not
		// from a shared profile store.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				getIndexLayer());
		return projectConfiguration.getEmbeddedProfile();
	}

	/** Returns the newest timestamp for a project if read HEAD is requested */
	private long getNewestTimestamp(SchemaAwareStorageSystem projectStorage,
			HistoryAccessOption historyAccess)
			throws StorageException {
		// When the option reports read-HEAD, its own timestamp is replaced by the newest timestamp
		// in the repository log.
		long timestamp = historyAccess.getTimestamp();
		if (historyAccess.isReadHead()) {
			RepositoryLogIndex logIndex = projectStorage
					.openProjectIndex(RepositoryLogIndex.class, null);
			timestamp = logIndex.getNewestTimestamp();
		}
		return timestamp;
	}

	/** Returns the meta-data of a project */
	private Optional<SystemDescription> getMetaDataFor(String projectId) throws SolmeRioException {
		// The directory is resolved on every call, so each project in a request rescans the same
		// files.
		File metaDataDirectory = new File(META_DATA_DIRECTORY);
		if (!metaDataDirectory.isDirectory()) {
			throw new SolmeRioException(metaDataDirectory + " is not a directory!");
		}
		// Only files with the "xml" extension are considered.
		File[] metaDataFiles = metaDataDirectory
				.listFiles(new FileExtensionFilter(new String[] { "xml" }));
		// listFiles returns null on an I/O error, which is treated as no meta-data rather than a
		// failure.
		if (metaDataFiles == null) {
			return Optional.empty();
		}
		// The first pass matches "company: name". For example, company "Foo Inc" and name "Bar 2"
		// give "Foo Inc: Bar 2", which becomes "Foo-Inc-Bar-2" and is compared to the project ID
		// ignoring case. Only if nothing matches does a second pass reparse all files and compare
		// the name alone.
		Optional<SystemDescription> systemDescription = anyMetaDataMatches(metaDataFiles,
				description -> projectId.equalsIgnoreCase(transformProjectId(description.getCompany() + ": " + description.getName())));
		if (!systemDescription.isPresent()) {
			systemDescription = anyMetaDataMatches(metaDataFiles,
					description -> projectId.equalsIgnoreCase(transformProjectId(description.getName())));
		}
		return systemDescription;
	}

	/** Makes a prettier ID from a string */
	private static String transformProjectId(String project) {
		// Each run of characters other than ASCII letters and digits becomes a single dash, so ":
		// " collapses to one "-".
		return project.replaceAll(PROJECT_ID_REGEX, "-");
	}

	/** Returns the description of the first readable meta-data file that matches the predicate */
	private Optional<SystemDescription> anyMetaDataMatches(File[] metaDataFiles, Predicate<SystemDescription> predicate) {
		// Files are tried in the order listFiles returns them, which java.io.File does not
		// guarantee. When several files match, whichever comes first wins.
		for (File metaDataFile : metaDataFiles) {
			if (metaDataFile.canRead()) {
				try {
					SystemDescription description = new SystemDescriptionReader(metaDataFile).read();
					if (predicate.test(description)) {
						return Optional.of(description);
					}
				} catch (SolmeRioException | IOException e) {
					// A file that fails to parse is logged and skipped, so one bad file does not
					// hide matches in the others.
					LogManager.getLogger()
							.warn("Ignored non-compliant meta file " + metaDataFile.getPath(), e);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Data class for benchmark projects.
	 */
	@ExportToTypeScript
	private static class ProjectDescription {

		/** The project ID */
		@JsonProperty("projectId")
		private final String projectId;

		/** The name of the project */
		@JsonProperty("projectName")
		private final String projectName;

		/** The project timestamp (either the timestamp of HEAD or of the read timestamp) */
		@JsonProperty("timestamp")
		private final long timestamp;

		/** The current Melnevo version */
		@JsonProperty("melnevoVersion")
		private final EMelnevoVersion melnevoVersion;

		/** The language of the project */
		@JsonProperty("language")
		private final ELanguage language;

		/** True if the project is anonymized */
		@JsonProperty("anonym")
		private boolean anonym;

		/** The company that developed the project */
		@JsonProperty("company")
		private String company;

		/** The version of the software system that was analyzed */
		@JsonProperty("version")
		private String version;

		/** The date from the system's meta-data */
		@JsonProperty("date")
		private Date date;

		/** The domain of the project */
		@JsonProperty("domain")
		private String domain;

		/** True if the project is open-source */
		@JsonProperty("isOpenSource")
		private boolean isOpenSource;

		/** True if the project is quality controlled */
		@JsonProperty("isQualityControlled")
		private boolean isQualityControlled;

		/**
		 * Only the index-derived fields are set here; company, version, date, domain and the tag
		 * flags stay at their defaults until addMetaData runs.
		 */
		private ProjectDescription(String projectId, String projectName, long timestamp,
				EMelnevoVersion melnevoVersion, ELanguage language) {
			this.projectId = projectId;
			this.projectName = projectName;
			this.timestamp = timestamp;
			this.melnevoVersion = melnevoVersion;
			this.language = language;
			// addMetaData never changes this flag, so this service always reports it as false.
			this.anonym = false;
		}

		/** Adds meta-information to a project */
		private void addMetaData(SystemDescription systemDescription) {
			// The four text and date fields are overwritten directly from the description, so null
			// values there become null in the JSON.
			company = systemDescription.getCompany();
			version = systemDescription.getVersion();
			date = systemDescription.getDate();
			domain = systemDescription.getDomain();

			Map<String, String> tags = systemDescription.getTags();
			// A missing tag leaves the flag false. A present tag is true only for exactly "yes",
			// compared case-sensitively, so "Yes" or "true" give false.
			if (tags.containsKey("open-source")) {
				isOpenSource = tags.get("open-source").equals("yes");
			}
			if (tags.containsKey("quality-controlled")) {
				isQualityControlled = tags.get("quality-controlled").equals("yes");
			}
		}
	}
}
