package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * An uploaded non-code metric: a value about something other than a code file (e.g. a build or a manual test run),
 * under a path of its own, with a description, a time and an assessment as counts per color.
 */
public class NonCodeMetricsEntry implements IExternalUploadRequestPart {

	/** The path the metric is shown under. */
	@JsonProperty("path")
	String path;

	/** The description. */
	@JsonProperty("content")
	String content;

	/** The time taken, e.g. in seconds. */
	@JsonProperty("time")
	double time;

	/** The assessment: counts per color. */
	@JsonProperty("assessment")
	Map<ETrafficLightColor, Integer> assessment = new LinkedHashMap<>();
}
