/*
 * Defines the common base of all report slides: typed parameters P and render data R. Jackson
 * picks the concrete slide class from the "slideType" name and ignores unknown properties. Render
 * data is null until set and can be dropped with resetRenderData. The draft flag and the shown
 * project path are changed in place on the parameters object, which the slide shares with its
 * callers.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * A slide of a quality report: the parameters it is rendered from and the data it was last rendered with (null
 * until it is rendered). The JSON names the kind of slide in "slideType".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "slideType")
@JsonSubTypes({ @JsonSubTypes.Type(value = TitleSlide.class, name = "title-slide"),
		@JsonSubTypes.Type(value = ImageSlide.class, name = "image-slide"),
		@JsonSubTypes.Type(value = FindingDetailSlide.class, name = "finding-detail-slide"),
		@JsonSubTypes.Type(value = MetricBarChartSlide.class, name = "metric-barchart-slide") })
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ReportSlideBase<P extends SlideParametersBase, R> implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The parameters. */
	@JsonProperty("slideParameters")
	protected P slideParameters;

	/** The data the slide was rendered with, or null. */
	@JsonProperty("renderData")
	protected R renderData;

	/** Constructor. */
	protected ReportSlideBase(P slideParameters) {
		this.slideParameters = slideParameters;
	}

	/** @see #slideParameters */
	public P getSlideParameters() {
		return slideParameters;
	}

	/** @see #renderData */
	public R getRenderData() {
		return renderData;
	}

	/** Drops the data the slide was rendered with, so that it is rendered anew. */
	public void resetRenderData() {
		// After this call, getRenderData returns null until new render data is assigned.
		renderData = null;
	}

	/** Sets whether the slide is a draft. */
	public void setIsDraft(boolean isDraft) {
		// Writes the protected field of the parameters directly, which works for every parameter
		// subtype because they all extend SlideParametersBase.
		slideParameters.isDraft = isDraft;
	}

	/** Makes the slide show the new project, branch and path instead of the old one, if it shows the old one. */
	public void overwriteDefaultProjectBranchPath(ProjectBranchPath oldDefault, ProjectBranchPath newDefault,
			ILogger logger) {
		// Nothing changes when oldDefault is null or the slide's path differs from it, including
		// when the slide shows no path. The match uses ProjectBranchPath.equals, so a null path
		// and "" count as the same.
		if (oldDefault != null && oldDefault.equals(slideParameters.projectBranchPath)) {
			logger.info("Slide '" + slideParameters.slideTitle + "' now shows " + newDefault + " instead of "
					+ oldDefault + ".");
			// Only the path is replaced, and the render data is kept as it is; resetRenderData
			// drops it.
			slideParameters.projectBranchPath = newDefault;
		}
	}
}
