/*
 * Exposes a POST endpoint that copies an existing quality report, giving it the caller's meta info
 * and report profile. copyReport checks that the path id matches the request's source id and that
 * the user may view the new default project. It then loads the source report from the global
 * reports index and builds the copy with createQualityReportCopy. The copy is validated against
 * the index layer before being stored. Ownership is granted only when a fresh id was generated
 * rather than reusing the source id.
 */
package com.melnevo.service.reports;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * This endpoint provides access to a "save as" or "copy" like function for reports.
 */
@Path("quality-report-save-as")
public class ReportSaveAsService extends ApiBase {

	private static final String METHOD_DESCRIPTION = "Create a new report from the given existing report and a report profile. Returns the id of the newly created report if successful. " +
			"The user performing the request needs the permission to access the old report and the new default project to be set.";

	@Context
	private UriInfo uriInfo;

	@POST
	@Path("{reportId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Creates a new report based on a existing report.", description = METHOD_DESCRIPTION, tags = "Reporting")
	public String copyReport(ReportAsTemplateRequest templateRequest) throws StorageException {
		// The EDIT permission annotation is checked against the path's reportId, so requiring the
		// body's sourceReportId to match makes that check apply to the report actually read.
		if (!uriInfo.getPathParameters().getFirst("reportId").equals(templateRequest.sourceReportId)) {
			throw new BadRequestException("Report id in path does not match the source report id of the request");
		}
		String defaultProjectOrAliasOfNewReport = templateRequest.reportProfile.getDefaultProjectSetting()
				.getProjectOrAlias();
		if (!getPermissions().userHasProjectPermission(defaultProjectOrAliasOfNewReport, EProjectPermission.VIEW)) {
			throw new BadRequestException(
					"User may not view default project of new report: " + defaultProjectOrAliasOfNewReport);
		}
		QualityReportsIndex reportsIndex = openGlobalIndex(QualityReportsIndex.class, null);
		QualityReport existingReport = reportsIndex.getQualityReport(templateRequest.sourceReportId);

		ensureReportExistsAndIsAccessible(templateRequest, existingReport);

		// With overwriteExistingReport set, the copy keeps the source report's id and is stored
		// under it.
		String idForNewReport = templateRequest.sourceReportId;
		if (!templateRequest.overwriteExistingReport) {
			// Use new and unique id if we are not allowed to overwrite an existing report
			idForNewReport = reportsIndex.generateIdForNewReport();
		}
		// The id is written into the caller's metaInfo object, which createQualityReportCopy
		// passes straight into the new QualityReport, so the returned id is this value.
		templateRequest.metaInfo.setId(idForNewReport);

		QualityReport newReport = createQualityReportCopy(templateRequest, existingReport);
		new ReportValidator(newReport).validateReportOrThrow(getServiceInfo().getIndexLayer());
		reportsIndex.storeReport(newReport);
		// Ownership is only assigned for a newly generated id; when overwriting, no ownership
		// change is made here.
		if (!templateRequest.overwriteExistingReport) {
			getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.REPORTS,
					idForNewReport);
		}
		return newReport.getMetaInfo().getId();
	}

	private QualityReport createQualityReportCopy(ReportAsTemplateRequest templateRequest, QualityReport existingReport) {
		QualityReport newReport = new QualityReport(templateRequest.metaInfo, templateRequest.reportProfile);
		// slides are reset and marked as draft; if the default project changes, it is replaced in the slides
		existingReport.getSlides().forEach(slide -> {
			slide.resetRenderData();
			slide.setIsDraft(true);
			// The default project setting is compared for every slide; if it differs, the old
			// setting's project and branch path inside the slide are replaced with the new one.
			if (!existingReport.getReportProfile().getDefaultProjectSetting()
					.equals(templateRequest.reportProfile.getDefaultProjectSetting())) {
				slide.overwriteDefaultProjectBranchPath(existingReport.getReportProfile().getDefaultProjectSetting(),
						templateRequest.reportProfile.getDefaultProjectSetting(),
						getLogger());
			}
			newReport.addSlide(slide);
		});
		return newReport;
	}

	private static void ensureReportExistsAndIsAccessible(ReportAsTemplateRequest copyRequest, QualityReport existingReport) {
		// A null result from getQualityReport means no report has that id, and it is reported as a
		// bad request.
		if (existingReport == null) {
			throw new BadRequestException("Existing report with id " + copyRequest.sourceReportId + " was not found");
		}
	}

}
