package com.melnevo.service.reports;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.ReportProfile;

/** A request to store a copy of a report under new meta information and a new report profile. */
public class ReportAsTemplateRequest {

	/** The id of the report to copy. */
	@JsonProperty("sourceReportId")
	public String sourceReportId;

	/** Whether the copy replaces the source report instead of getting a new id. */
	@JsonProperty("overwriteExistingReport")
	public boolean overwriteExistingReport;

	/** The meta information (name, author) of the copy; its id is set by the server. */
	@JsonProperty("metaInfo")
	public QualityReport.MetaInfo metaInfo = new QualityReport.MetaInfo();

	/** The report profile of the copy. */
	@JsonProperty("reportProfile")
	public ReportProfile reportProfile = new ReportProfile();
}
