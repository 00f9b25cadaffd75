/*
 * Produces semicolon-separated CSV statistics on job running times and input sizes from the worker
 * logs of all visible projects. process first parses the separation criteria. It then feeds every
 * log entry of every level through insertEntry, which files the entry's duration and input delta
 * size under a group key built from those criteria. Finally createResult renders one row per key.
 * The two ListMap fields are the state shared between these steps: the insert methods fill them
 * and createResult only reads them, so insertion must finish before the result is built.
 */
package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.math.EAggregationStrategy;
import org.solmerio.lib.commons.math.MathUtils;

/** Returns running time statistics of different kinds of jobs as CSV data. */
@ASolmeRioService(type = ESolmeRioServiceType.DEBUG, scopes = { ESolmeRioServiceScope.GLOBAL }, id = "debug-job-performance.csv")
@ASolmeRioServiceDoc(description = "Provides statistics on job execution performance.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV text", description = "Returns the statistics.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = JobPerformanceStatisticsService.SEPARATION_PARAMETER, description = "A "
		+ "JobPerformanceStatisticsService.ESeparationCriterion"
		+ " used to form groups of jobs. For example a value of"
		+ " PROJECT will cause statistics in different projects to be reported separately. Multiple criteria may be given.")
public class JobPerformanceStatisticsService extends SolmeRioServiceBase {

	/** Constant for the separation parameter */
	public static final String SEPARATION_PARAMETER = "separation";
	/** Separator for the output. */
	private static final String SEPARATOR = ";";

	/** Separation criterion. */
	public enum ESeparationCriterion {

		/** Groups by the analyzed commit. */
		COMMIT {
			/** {@inheritDoc} */
			@Override
			public String extractValue(ShortWorkerLog entry) {
				// Commit groups use the commit's string form, so two entries share a group only
				// when their commits print identically.
				return entry.getAnalyzedCommit().toString();
			}
		},

		/** Groups by the trigger name. */
		TRIGGER {
			/** {@inheritDoc} */
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getTriggerName();
			}
		},

		/** Groups by the project name. */
		PROJECT {
			/** {@inheritDoc} */
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getProjectName();
			}
		},

		/** Groups by the worker ID. */
		WORKER {
			/** {@inheritDoc} */
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getWorkerId();
			}
		};

		/** Extracts the name used for grouping from the entry. */
		public abstract String extractValue(ShortWorkerLog entry);
	}

	/** The aggregation strategies */
	private static final EAggregationStrategy[] AGGREGATION_STRATEGIES = { EAggregationStrategy.MIN,
			EAggregationStrategy.MAX, EAggregationStrategy.MEAN, EAggregationStrategy.MEDIAN };

	/** Contains the running times for each job group. */
	private final ListMap<String, Double> runningTimes = new ListMap<>();

	/** Contains the input delta sizes for each job group. */
	private final ListMap<String, Integer> inputDeltaSizes = new ListMap<>();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only administrators may read these statistics, and the check throws before any log is
		// read.
		getPermissions().checkAccessAdministrativeServices();
		List<ESeparationCriterion> separationCriteria = determineSeparationCriteria(query);

		for (String projectId : getPermissions().getVisibleProjects(false, false, true)) {
			ProjectWorkerLogIndex logIndex = LogServiceUtils.getProjectWorkerLogIndex(getProjectStorageSystem(projectId),
					projectId);

			// Every log level is queried with the widest bounds 0 and Long.MAX_VALUE, so entries
			// of all levels count toward the statistics.
			for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
				insertEntries(logIndex.getEntries(level, 0, Long.MAX_VALUE), separationCriteria);
			}
		}

		return createResult();
	}

	/** Inserts all the worker logs. */
	private void insertEntries(List<ShortWorkerLog> entries, List<ESeparationCriterion> separationCriteria) {
		for (ShortWorkerLog entry : entries) {
			insertEntry(entry, separationCriteria);
		}
	}

	/** Inserts a worker log entry into the result. */
	private void insertEntry(ShortWorkerLog entry, List<ESeparationCriterion> separationCriteria) {
		// The key joins criterion values with ':' in request order; with criteria PROJECT and
		// WORKER, an entry from project p on worker w gets key 'p:w'. With no criteria the key is
		// empty and all entries form one group.
		StringBuilder nameBuilder = new StringBuilder();
		for (ESeparationCriterion separationCriterion : separationCriteria) {
			if (nameBuilder.length() > 0) {
				nameBuilder.append(":");
			}
			nameBuilder.append(separationCriterion.extractValue(entry));
		}
		String name = nameBuilder.toString();

		// Dividing by 1000.0 keeps fractions: a difference of 3500 - 1000 = 2500 yields 2.5,
		// whereas integer division would give 2.
		runningTimes.add(name, (entry.getFinishTime() - entry.getStartTime()) / 1000.0);
		// Each entry adds one value to both maps, so for every key the two lists have equal length
		// and FREQUENCY describes both.
		inputDeltaSizes.add(name, entry.getInputDeltaSize());
	}

	/**
	 * Creates the CSV result from {@link #runningTimes} and {@link #inputDeltaSizes}.
	 */
	private HttpResult createResult() {
		StringBuilder builder = new StringBuilder();
		// The header is NAME, FREQUENCY and OVERALL_TIME, then four columns per attribute in
		// AGGREGATION_STRATEGIES order, such as MIN_TIME through MEDIAN_INPUT_SIZE, matching the
		// order in which appendStatistics writes values.
		builder.append("NAME");
		builder.append(SEPARATOR);
		builder.append("FREQUENCY");
		builder.append(SEPARATOR);
		builder.append("OVERALL_TIME");
		appendHeadings(builder, "TIME");
		appendHeadings(builder, "INPUT_SIZE");
		builder.append("\n");

		// Rows are sorted by key for a stable output order; keys come from runningTimes, which
		// holds the same keys as inputDeltaSizes.
		for (String key : CollectionUtils.sort(runningTimes.getKeys())) {
			builder.append(key);
			builder.append(SEPARATOR);
			List<Double> runningSizes = runningTimes.getCollection(key);
			builder.append(runningSizes.size());
			builder.append(SEPARATOR);
			// OVERALL_TIME is the sum of the group's durations, so durations of 2.5 and 1.5 give
			// 4.
			builder.append(MathUtils.sum(runningSizes));
			appendStatistics(builder, runningSizes);
			appendStatistics(builder, inputDeltaSizes.getCollection(key));
			builder.append("\n");
		}

		return new HttpResult(EMimeType.PLAIN, builder.toString());
	}

	/** Appends the headings for various statistics. */
	private static void appendHeadings(StringBuilder builder, String attributeName) {
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.name() + "_" + attributeName);
		}
	}

	/** Appends the statistics for the given values. */
	private static void appendStatistics(StringBuilder builder, List<? extends Number> values) {
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			// Every strategy aggregates the same list, so each row carries values in exactly the
			// heading order.
			builder.append(aggregationStrategy.getAggregator().aggregate(values));
		}
	}

	/** Extracts the separation criteria from the request. */
	private static List<ESeparationCriterion> determineSeparationCriteria(HttpQuery query)
			throws ServiceNotFoundException {
		List<ESeparationCriterion> separationCriteria = new ArrayList<>();
		// A repeated separation parameter arrives as several values, each becoming one criterion;
		// an absent parameter leaves the list empty.
		String[] separationValues = query.getParameters().get(SEPARATION_PARAMETER);
		if (separationValues != null) {
			for (String separationValue : separationValues) {
				// Matching ignores case, so 'project' selects PROJECT; an unknown name rejects the
				// whole request instead of being skipped.
				ESeparationCriterion value = EnumUtils.valueOfIgnoreCase(ESeparationCriterion.class, separationValue);
				if (value == null) {
					throw new ServiceNotFoundException("Invalid separation criterion: " + separationValue);
				}
				separationCriteria.add(value);
			}
		}
		return separationCriteria;
	}
}
