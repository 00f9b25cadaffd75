/*
 * Helpers shared by the global log endpoints. The getAll*LogIndexes methods gather the global log
 * under GLOBAL_LOG_NAME plus one log per project keyed by project id, and callers wrap that list
 * in a LogIndexesWrapper. The reading helpers then delegate to the wrapper for listing, details
 * and level counts. createLogDownload renders the selected entries to text up front and streams
 * the finished result. The remaining methods open single global or per-project log and digest
 * indexes from the IndexLayer, using non-historized indexes for projects.
 */
package org.solmerio.engine.service.logs;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.index.ProjectCriticalEventLogIndex;
import org.solmerio.engine.service.index.ProjectServiceLogIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/** Utility methods for the log services: finding projects, opening their log indexes and reading them. */
public class LogServiceUtils {

	/** The name under which the global log stands among the logs of the projects. */
	public static final String GLOBAL_LOG_NAME = "";

	/** Opens the global log index. */
	@FunctionalInterface
	public interface IGlobalLogIndexFactory<S extends ShortLogEntryBase, D extends DetailedLogEntryBase> {

		/** Opens the index. */
		LogIndexBase<S, D> open(IndexLayer indexLayer) throws StorageException;
	}

	/** Opens the log index of a project. */
	@FunctionalInterface
	public interface IProjectLogIndexFactory<S extends ShortLogEntryBase, D extends DetailedLogEntryBase> {

		/** Opens the index of the project. */
		LogIndexBase<S, D> open(IndexLayer indexLayer, String projectId) throws StorageException;
	}

	/** Returns the entries of the logs that the parameters select. */
	public static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> List<S> getShortLogs(
			LogFilteringParams params, LogIndexesWrapper<S, D> indexes) throws StorageException {
		// All selection, paging and ordering happen inside the wrapper.
		return indexes.getShortLogs(params);
	}

	/** Returns the detailed entry with the timestamp; there must be one. */
	public static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> D getDetailedLogEntry(
			LogIndexesWrapper<S, D> indexes, long timestamp) throws StorageException {
		// A null from the wrapper means no wrapped log has an entry at that timestamp, and it
		// becomes a 404 response.
		D entry = indexes.getDetailedLog(timestamp);
		if (entry == null) {
			throw new NotFoundException("There is no log entry with the timestamp " + timestamp);
		}
		return entry;
	}

	/** Returns the number of entries of each level, by project. */
	public static List<ProjectLogLevelFrequencies> obtainFrequencies(
			LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> indexes)
			throws StorageException {
		// The wrapper computes one frequency record per wrapped log.
		return indexes.getFrequencies();
	}

	/**
	 * Returns a download of the selected entries as text, one entry a line with its details below,
	 * of at most maxChars characters (no limit if it is zero or less).
	 */
	public static Response createLogDownload(String fileName, LogFilteringParams params, int maxChars,
			LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> indexes)
			throws StorageException {
		// The Content-Disposition header makes clients save the body as a file named fileName with
		// .txt appended.
		return Response.ok(getStreamingLogOutputFromIndex(params, maxChars, indexes), MediaType.TEXT_PLAIN_TYPE)
				.header("Content-Disposition", "attachment; filename=\"" + fileName + ".txt\"").build();
	}

	/** Returns the selected entries as text, see {@link #createLogDownload}. */
	public static StreamingOutput getStreamingLogOutputFromIndex(LogFilteringParams params, int maxChars,
			LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> indexes)
			throws StorageException {
		// The whole text is built before the response is returned. Storage errors therefore
		// surface here rather than while streaming, and the full selection is held in memory.
		StringBuilder text = new StringBuilder();
		for (ShortLogEntryBase entry : indexes.getShortLogs(params)) {
			text.append(Instant.ofEpochMilli(entry.getTimestamp())).append(' ').append(entry.getLevel()).append(' ')
					.append(entry.getMessage()).append('\n');
			// Each listed entry costs one extra detail lookup by timestamp across the wrapped
			// logs.
			DetailedLogEntryBase detailed = indexes.getDetailedLog(entry.getTimestamp());
			if (detailed != null && detailed.getDetails() != null && !detailed.getDetails().isEmpty()) {
				// Details lose their outer whitespace, and every line is indented by four spaces:
				// "a\nb" becomes "    a\n    b". Null or empty details add no line.
				text.append(detailed.getDetails().strip().replaceAll("(?m)^", "    ")).append('\n');
			}
			// The limit is checked after each whole entry, and then the text is cut to exactly
			// maxChars, possibly mid-line. With maxChars 50 and 72 characters after the second
			// entry, the output is the first 50 characters and no further entries are read.
			if (maxChars > 0 && text.length() >= maxChars) {
				text.setLength(maxChars);
				break;
			}
		}
		// The stream receives the finished text as UTF-8. flush is needed because the buffered
		// writer would otherwise hold the characters back.
		return output -> {
			Writer writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
			writer.write(text.toString());
			writer.flush();
		};
	}

	/**
	 * Returns the log index of the project with the given id or alias, or the global one if there
	 * is no such project.
	 */
	public static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> LogIndexBase<S, D> determineIndexForProject(
			String project, IndexLayer indexLayer, IGlobalLogIndexFactory<S, D> globalFactory,
			IProjectLogIndexFactory<S, D> projectFactory) throws StorageException {
		// The resolved project's id, not the argument, selects the project log, so an alias leads
		// to the same index as the id.
		ProjectInfo projectInfo = indexLayer.openGlobalIndex(ProjectIndex.class).resolveProject(project);
		if (projectInfo == null) {
			// An unknown project name falls back to the global log instead of failing.
			return globalFactory.open(indexLayer);
		}
		return projectFactory.open(indexLayer, projectInfo.getId());
	}

	/** Returns the global service log and those of all projects, by project. */
	public static PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> indexes = new PairList<>();
		// The global log is added first, ahead of the projects.
		indexes.add(GLOBAL_LOG_NAME, getGlobalServiceLogIndex(indexLayer));
		// Every project in the project index adds an entry keyed by its id.
		for (ProjectInfo project : getProjects(indexLayer)) {
			indexes.add(project.getId(), getProjectServiceLogIndex(indexLayer, project.getId()));
		}
		return indexes;
	}

	/** Returns the global worker log and those of all projects, by project. */
	public static PairList<String, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> getAllWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<String, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> indexes = new PairList<>();
		indexes.add(GLOBAL_LOG_NAME, getGlobalWorkerLogIndex(indexLayer));
		for (ProjectInfo project : getProjects(indexLayer)) {
			indexes.add(project.getId(), getProjectWorkerLogIndex(indexLayer, project.getId()));
		}
		return indexes;
	}

	/** Returns the worker log digests of the projects ({@link #GLOBAL_LOG_NAME} for the global one). */
	public static Map<String, WorkerLogDigestIndexBase> getDigestIndexesForProjects(IndexLayer indexLayer,
			List<String> projects) throws StorageException {
		Map<String, WorkerLogDigestIndexBase> digestIndexes = new HashMap<>();
		for (String project : projects) {
			// GLOBAL_LOG_NAME selects the global digest, and any other name is used directly as a
			// project id. A repeated name replaces its earlier entry in the map.
			if (GLOBAL_LOG_NAME.equals(project)) {
				digestIndexes.put(project, indexLayer.openGlobalIndex(GlobalWorkerLogDigestIndex.class));
			} else {
				digestIndexes.put(project,
						indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, project));
			}
		}
		return digestIndexes;
	}

	/** Opens the global service log. */
	public static ServiceLogIndex getGlobalServiceLogIndex(IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(ServiceLogIndex.class);
	}

	/** Opens the global worker log. */
	public static WorkerLogIndex getGlobalWorkerLogIndex(IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(WorkerLogIndex.class);
	}

	/** Opens the worker log of the project. */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(IndexLayer indexLayer, String projectId)
			throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, projectId);
	}

	/** Opens the worker log of the project in its storage system. */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(SchemaAwareStorageSystem projectStorageSystem,
			String projectId) throws StorageException {
		// Opens the log from the given project storage system with no history access option.
		return projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null);
	}

	/** Returns all projects, ordered by id. */
	public static List<ProjectInfo> getProjects(IndexLayer indexLayer) throws StorageException {
		// Takes the values of the project index entries in their list order.
		PairList<String, ProjectInfo> entries = indexLayer.openGlobalIndex(ProjectIndex.class).getAllEntries();
		List<ProjectInfo> projects = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			projects.add(entries.getSecond(i));
		}
		return projects;
	}

	/** Opens the service log of the project. */
	public static ProjectServiceLogIndex getProjectServiceLogIndex(IndexLayer indexLayer, String projectId)
			throws StorageException {
		// Project logs are opened as non-historized project indexes, as in the other per-project
		// openers.
		return indexLayer.openNonHistorizedProjectIndex(ProjectServiceLogIndex.class, projectId);
	}

	/** Opens the log of critical events of the project. */
	public static ProjectCriticalEventLogIndex getProjectCriticalEventLogIndex(IndexLayer indexLayer,
			String projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventLogIndex.class, projectId);
	}

	/** Opens the global log of JavaScript errors. */
	public static JavaScriptErrorIndex getGlobalJavaScriptErrorLogIndex(IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(JavaScriptErrorIndex.class);
	}

	/** Opens the log of JavaScript errors of the project. */
	public static ProjectJavaScriptErrorLogIndex getProjectJavaScriptErrorLogIndex(IndexLayer indexLayer,
			String projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectJavaScriptErrorLogIndex.class, projectId);
	}

	/** Returns the global log of JavaScript errors and those of all projects, by project. */
	public static PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> getAllJavaScriptErrorLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> indexes = new PairList<>();
		// Same shape as the service and worker variants: the global log first under
		// GLOBAL_LOG_NAME, then one log per project id.
		indexes.add(GLOBAL_LOG_NAME, getGlobalJavaScriptErrorLogIndex(indexLayer));
		for (ProjectInfo project : getProjects(indexLayer)) {
			indexes.add(project.getId(), getProjectJavaScriptErrorLogIndex(indexLayer, project.getId()));
		}
		return indexes;
	}
}
