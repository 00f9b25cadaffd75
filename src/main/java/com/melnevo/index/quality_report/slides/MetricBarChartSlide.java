/*
 * Defines a bar chart slide whose parameters name the metrics to show. Its render data holds the
 * title, the comments and one result per metric. Each result pairs the metric's baseline and end
 * values, either of which may be null, with its assessment. All of these classes are serialized to
 * JSON through their annotated fields and rebuilt through JsonCreator constructors, so the
 * property names are part of the stored format.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.MetricAssessment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;

/** A slide that shows metrics of a path as bars: their values at the report's baseline and at its end. */
public class MetricBarChartSlide extends
		ReportSlideBase<MetricBarChartSlide.MetricBarChartSlideParameters, MetricBarChartSlide.MetricBarChartSlideResult> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor of a slide with default settings. */
	public MetricBarChartSlide() {
		// A new slide starts with an empty list of metric names, so it shows no bars until names
		// are added.
		super(new MetricBarChartSlideParameters());
	}

	/** The parameters of a metric bar chart slide. */
	public static class MetricBarChartSlideParameters extends SlideParametersBase {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The names of the metrics to show. */
		@JsonProperty("metricNames")
		private List<String> metricNames = new ArrayList<>();

		/** @see #metricNames */
		public List<String> getMetricNames() {
			// Returns the field itself, not a copy, so names added to or removed from the returned
			// list change the slide's parameters directly.
			return metricNames;
		}
	}

	/** A metric's values at the baseline and at the end (null where the path has none) and its rating. */
	public static class SingleMetricResult implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The name of the metric. */
		@JsonProperty("metricName")
		private final String metricName;

		/** The value at the baseline, or null. */
		@JsonProperty("baselineValue")
		private final MetricValueBase<?> baselineValue;

		/** The value at the end, or null. */
		@JsonProperty("endValue")
		private final MetricValueBase<?> endValue;

		/** The rating of the value. */
		@JsonProperty("assessment")
		private final MetricAssessment assessment;

		/** Constructor. */
		@JsonCreator
		public SingleMetricResult(@JsonProperty("metricName") String metricName,
				@JsonProperty("baselineValue") MetricValueBase<?> baselineValue,
				@JsonProperty("endValue") MetricValueBase<?> endValue,
				@JsonProperty("assessment") MetricAssessment assessment) {
			// Either value may be null when the path had no value at that point; all four values
			// are kept as given, with no checks.
			this.metricName = metricName;
			this.baselineValue = baselineValue;
			this.endValue = endValue;
			this.assessment = assessment;
		}
	}

	/** The data a metric bar chart slide is rendered with. */
	public static class MetricBarChartSlideResult implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The title. */
		@JsonProperty("slideTitle")
		private final String slideTitle;

		/** The metrics, in the order of the schema. */
		@JsonProperty("metricResults")
		private final List<SingleMetricResult> metricResults;

		/** The comments. */
		@JsonProperty("comments")
		private final String comments;

		/** Constructor. */
		@JsonCreator
		public MetricBarChartSlideResult(@JsonProperty("slideTitle") String slideTitle,
				@JsonProperty("metricResults") List<SingleMetricResult> metricResults,
				@JsonProperty("comments") String comments) {
			// The list passed in is the one kept and serialized, and its order is the order in
			// which the bars are stored.
			this.slideTitle = slideTitle;
			this.metricResults = metricResults;
			this.comments = comments;
		}
	}
}
