/*
 * Container for the JSON record of one project's benchmark: identification fields fixed at
 * construction, plus two ordered maps of metric values filled by addMetricValue. The caller adds
 * each metric value, and the method sorts it into the numeric map or the assessment map by its
 * runtime type.
 */
package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.assessment.Assessment;

/** Holds the data type of the benchmark downloads: one project's metric values. */
public class ProjectBenchmarkDownloadService {

	/** The benchmark result of one project. */
	public static class BenchmarkResult {

		/** The (possibly anonymized) name of the project. */
		@JsonProperty("project")
		private final String project;

		/** The project ID, empty where it is not given out. */
		@JsonProperty("projectId")
		private final String projectId;

		/** The timestamp of the analysed state. */
		@JsonProperty("timestamp")
		private final long timestamp;

		/** The version of Melnevo that computed the values. */
		@JsonProperty("melnevoVersion")
		private final EMelnevoVersion melnevoVersion;

		/** The language of the project. */
		@JsonProperty("language")
		private final ELanguage language;

		/** The numeric metric values by metric name. */
		@JsonProperty("doubleMetricValues")
		private final Map<String, Double> doubleMetricValues = new LinkedHashMap<>();

		/** The assessment metric values by metric name. */
		@JsonProperty("assessmentMetricValues")
		private final Map<String, Assessment> assessmentMetricValues = new LinkedHashMap<>();

		/** Constructor. */
		public BenchmarkResult(String project, String projectId, long timestamp, EMelnevoVersion melnevoVersion,
				ELanguage language) {
			this.project = project;
			this.projectId = projectId;
			this.timestamp = timestamp;
			this.melnevoVersion = melnevoVersion;
			this.language = language;
		}

		/** Adds the value of a metric: a number or an assessment. */
		public void addMetricValue(String metricName, Object value) {
			// Assessments are checked first; a value of any other type, null and strings included,
			// is dropped without notice.
			if (value instanceof Assessment) {
				assessmentMetricValues.put(metricName, (Assessment) value);
			} else if (value instanceof Number) {
				// Every number is widened to double, so an Integer 42 becomes 42.0; adding the
				// same metric name again replaces the earlier value but keeps its first position.
				doubleMetricValues.put(metricName, ((Number) value).doubleValue());
			}
		}

		/** Returns the (possibly anonymized) name of the project. */
		public String getProject() {
			return project;
		}

		/** Returns the numeric metric values by metric name. */
		public Map<String, Double> getDoubleMetricValues() {
			// Returns the live map, not a copy.
			return doubleMetricValues;
		}

		/** Returns the assessment metric values by metric name. */
		public Map<String, Assessment> getAssessmentMetricValues() {
			// Likewise returns the live map.
			return assessmentMetricValues;
		}
	}
}
