/*
 * Renders a metric threshold configuration through a Layouter. It writes a level-1 title, the
 * description if there is one, and a note when the configuration derives from a base
 * configuration. It then adds a level-2 "Thresholds" heading with one table row per threshold.
 */
package com.melnevo.service.documentation.metric_thresholds;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.service.documentation.layout.Layouter;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration.MetricThreshold;

/** The document of a metric threshold configuration: its description, base and a table of its thresholds. */
public class ThresholdDocumentation {

	/** The title. */
	private final String title;

	/** The configuration. */
	private final MetricThresholdConfiguration configuration;

	/** Constructor. */
	public ThresholdDocumentation(String title, MetricThresholdConfiguration configuration) {
		this.title = title;
		this.configuration = configuration;
	}

	/** Lays the document out and returns it. */
	public String layout(Layouter layouter) {
		layouter.addHeading(1, title);
		// A null or empty description adds no paragraph rather than an empty one.
		if (configuration.getDescription() != null && !configuration.getDescription().isEmpty()) {
			layouter.addParagraph(configuration.getDescription());
		}
		if (configuration.hasBaseConfiguration()) {
			layouter.addParagraph("Derives from the threshold configuration " + configuration.getBaseConfigurationName()
					+ "; the thresholds below replace those of the same metrics there.");
		}
		List<List<String>> rows = new ArrayList<>();
		for (MetricThreshold threshold : configuration.getThresholds()) {
			rows.add(List.of(threshold.metric, String.valueOf(threshold.yellow), String.valueOf(threshold.red),
					threshold.lowerIsBetter ? "lower" : "higher"));
		}
		// The heading and the table are written even when there are no thresholds; the table then
		// has only its header and separator rows.
		layouter.addHeading(2, "Thresholds");
		layouter.addTable(List.of("Metric", "Yellow", "Red", "Better values are"), rows);
		return layouter.getDocument();
	}
}
