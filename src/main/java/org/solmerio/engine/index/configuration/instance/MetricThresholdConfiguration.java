/*
 * Holds the yellow and red thresholds of metrics and flattens a chain of base configurations into
 * one configuration without a base. The owner must call setBaseConfiguration with the loaded base,
 * and do the same for each base in turn, before calling
 * createEvaluatedConfigurationFromBaseConfigurations. Otherwise a configuration that names a base
 * is reported as having a missing base. The evaluated result keeps this configuration's name and
 * description.
 */
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thresholds that rate metric values as green, yellow or red. A configuration may derive from a base
 * configuration: it takes the base's thresholds and replaces those of the metrics it names itself.
 */
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	/** The name of the base configuration, or null. */
	@JsonProperty("baseConfigurationName")
	private String baseConfigurationName;

	/** The thresholds of the metrics. */
	@JsonProperty("thresholds")
	private List<MetricThreshold> thresholds = new ArrayList<>();

	/** The base configuration, if loaded (see the index); not stored. */
	@JsonIgnore
	private MetricThresholdConfiguration baseConfiguration;

	/** Returns whether the configuration derives from a base configuration. */
	public boolean hasBaseConfiguration() {
		// An empty name counts as no base, the same as null, so "" never triggers the missing-base
		// error.
		return baseConfigurationName != null && !baseConfigurationName.isEmpty();
	}

	/** Returns the name of the base configuration, or null. */
	public String getBaseConfigurationName() {
		return baseConfigurationName;
	}

	/** Returns the thresholds of the metrics. */
	public List<MetricThreshold> getThresholds() {
		return thresholds;
	}

	/** Sets the loaded base configuration. */
	public void setBaseConfiguration(MetricThresholdConfiguration baseConfiguration) {
		this.baseConfiguration = baseConfiguration;
	}

	/**
	 * Returns a configuration of the same name, without base, that holds the thresholds of the chain of base
	 * configurations, each replaced by the deriving configuration's own. Throws if a base is missing or the chain
	 * is cyclic.
	 */
	public MetricThresholdConfiguration createEvaluatedConfigurationFromBaseConfigurations()
			throws MetricThresholdConfigurationException {
		List<MetricThresholdConfiguration> chain = new ArrayList<>();
		Set<String> names = new HashSet<>();
		// The walk follows the loaded baseConfiguration links, not the names, and it ends at the
		// first configuration whose link is null.
		for (MetricThresholdConfiguration current = this; current != null; current = current.baseConfiguration) {
			// The set of names seen so far detects a cycle: a name that repeats ends the walk with
			// an exception. The message names the configuration that started the walk, not the one
			// that repeats.
			if (!names.add(current.getName())) {
				throw new MetricThresholdConfigurationException(
						"Threshold configuration " + getName() + " derives from itself.");
			}
			// A base that is named but was never set is an error here, so a chain is not silently
			// cut short.
			if (current.hasBaseConfiguration() && current.baseConfiguration == null) {
				throw new MetricThresholdConfigurationException("Base configuration "
						+ current.baseConfigurationName + " of " + current.getName() + " not found.");
			}
			// Inserting at the front orders the chain from the deepest base to this one. For
			// example, if C derives from B and B from A, the chain is [A, B, C].
			chain.add(0, current);
		}
		// The LinkedHashMap keeps each metric where it was first inserted, but put replaces the
		// value, so the most derived threshold wins. For example, A has x yellow 5 and B has x
		// yellow 3 plus y: the result is [x yellow 3, y]. Within one configuration, a duplicate
		// metric keeps its last entry.
		Map<String, MetricThreshold> byMetric = new LinkedHashMap<>();
		for (MetricThresholdConfiguration configuration : chain) {
			for (MetricThreshold threshold : configuration.thresholds) {
				byMetric.put(threshold.metric, threshold);
			}
		}
		MetricThresholdConfiguration evaluated = new MetricThresholdConfiguration();
		evaluated.setName(getName());
		evaluated.setDescription(getDescription());
		// The new list holds the same MetricThreshold instances, whose fields are final. The
		// result has no base name, so hasBaseConfiguration returns false for it.
		evaluated.thresholds = new ArrayList<>(byMetric.values());
		return evaluated;
	}

	/** The thresholds of one metric: values beyond yellow rate yellow, beyond red rate red. */
	public static class MetricThreshold {

		/** The metric. */
		@JsonProperty("metric")
		public final String metric;

		/** The yellow threshold, or null. */
		@JsonProperty("yellow")
		public final Double yellow;

		/** The red threshold, or null. */
		@JsonProperty("red")
		public final Double red;

		/** Whether low values are good (so values above the thresholds rate yellow or red). */
		@JsonProperty("lowerIsBetter")
		public final boolean lowerIsBetter;

		/** Constructor. */
		@JsonCreator
		public MetricThreshold(@JsonProperty("metric") String metric, @JsonProperty("yellow") Double yellow,
				@JsonProperty("red") Double red, @JsonProperty("lowerIsBetter") boolean lowerIsBetter) {
			// The constructor checks nothing, so yellow and red may each be null.
			this.metric = metric;
			this.yellow = yellow;
			this.red = red;
			this.lowerIsBetter = lowerIsBetter;
		}
	}
}
