/*
 * Models a quality report as a JSON-mapped value with its meta info, its profile and an ordered,
 * growable list of slides. The constructor replaces missing meta info or profile with empty ones,
 * so neither getter returns null. Unknown JSON properties are ignored, so reports written with
 * more fields still load.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ReportSlideBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A quality report: its id, name and author, what it covers, and its slides. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QualityReport implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The id, name and author. */
	@JsonProperty("metaInfo")
	private final MetaInfo metaInfo;

	/** What the report covers. */
	@JsonProperty("reportProfile")
	private final ReportProfile reportProfile;

	/** The slides, in order. */
	@JsonProperty("slides")
	private List<ReportSlideBase<?, ?>> slides = new ArrayList<>();

	/** Constructor of a report without slides. */
	@JsonCreator
	public QualityReport(@JsonProperty("metaInfo") MetaInfo metaInfo,
			@JsonProperty("reportProfile") ReportProfile reportProfile) {
		this.metaInfo = metaInfo == null ? new MetaInfo() : metaInfo;
		this.reportProfile = reportProfile == null ? new ReportProfile() : reportProfile;
	}

	/** @see #metaInfo */
	public MetaInfo getMetaInfo() {
		return metaInfo;
	}

	/** @see #reportProfile */
	public ReportProfile getReportProfile() {
		return reportProfile;
	}

	/** @see #slides */
	public List<ReportSlideBase<?, ?>> getSlides() {
		// The live list is returned, so changes to it change the report.
		return slides;
	}

	/** Adds the slide at the end. */
	public void addSlide(ReportSlideBase<?, ?> slide) {
		slides.add(slide);
	}

	/** The id, name and author of a report. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class MetaInfo implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The id, given when the report is stored first. */
		@JsonProperty("id")
		private String id;

		/** The name. */
		@JsonProperty("name")
		private String name;

		/** The user name of the author. */
		@JsonProperty("author")
		private String author;

		/** @see #id */
		public String getId() {
			return id;
		}

		/** @see #id */
		public void setId(String id) {
			// The id stays null until it is set here; the index stores reports under this id, so
			// it must be set before a report is stored.
			this.id = id;
		}

		/** @see #name */
		public String getName() {
			return name;
		}

		/** @see #author */
		public String getAuthor() {
			return author;
		}
	}
}
