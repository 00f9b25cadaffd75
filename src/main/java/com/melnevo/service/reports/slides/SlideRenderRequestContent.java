/*
 * Jackson-bound body of a slide render request. The profile defaults to an empty ReportProfile
 * when the JSON omits it, while the parameters stay null in that case.
 */
package com.melnevo.service.reports.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.slides.SlideParametersBase;

/** A request to render a slide: its parameters and the profile of the report it belongs to. */
public class SlideRenderRequestContent<P extends SlideParametersBase> {

	/** The slide's parameters. */
	@JsonProperty("parameters")
	private P parameters;

	/** The profile of the report. */
	@JsonProperty("reportProfile")
	private ReportProfile reportProfile = new ReportProfile();

	/** @see #parameters */
	public P getParameters() {
		return parameters;
	}

	/** @see #reportProfile */
	public ReportProfile getReportProfile() {
		return reportProfile;
	}
}
