/*
 * Serves the REST endpoints that list, read, create, update and delete quality reports, filling in
 * the storage hooks that the element-list base class calls. Listing filters the reports by the
 * caller's permissions and wraps each one with its resolved author and slide counts. Creating
 * validates the report, adds a title slide when it has none, assigns a generated id, stores it and
 * makes the current user its owner. Updating and deleting first load the report by id to check
 * that it exists. Every storage hook opens the global report index again rather than keeping it in
 * a field.
 */
package com.melnevo.service.reports;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;
import com.melnevo.index.quality_report.slides.TitleSlide;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Administration interface for quality reports.
 */
@Path("api/quality-reports")
public class QualityReportsService extends ElementListServiceBase<QualityReport> {

	/** Get all quality reports visible to the current user. */
	@GET
	@RequiresNoPermission(description = "No permissions needed, as the service will only return reports visible to current user.")
	@Operation(summary = "Get quality reports", description = "Returns all reports stored.", tags = "Reporting")
	public List<UserResolvedQualityReport> getAllQualityReportsDetailed() throws StorageException {
		// Only reports the caller may see are returned, which is why the endpoint itself needs no
		// permission.
		List<QualityReport> visibleReports = PermissionFilterUtils
				.getVisibleQualityReports(this.getPermissions(), this.openReportIndex());
		// One alias lookup is created per request and shared by every report in the list, so
		// authors are resolved against the same storage.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return CollectionUtils.map(visibleReports,
				r -> new UserResolvedQualityReport(r, userAliasLookup.resolveUserAndSanitize(r.getMetaInfo().getAuthor())));
	}

	@GET
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, permissions = EBasicPermission.VIEW, entityPathParameter = "id")
	@Operation(summary = "Get report", description = "Returns the report.", tags = "Reporting")
	public QualityReport getReport(
			@Parameter(description = "The report id") @PathParam("id") String reportID
	) throws StorageException {
		// Reading goes through the getElement override below, which asks the report index for the
		// id.
		return this.getElementWithExistsCheck(reportID);
	}

	@DELETE
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, permissions = EBasicPermission.DELETE, entityPathParameter = "id")
	@Operation(summary = "Delete report", description = "Deletes the report with the given id.", tags = "Reporting")
	public void deleteQualityReport(
			@Parameter(description = "The report id") @PathParam("id") String reportID
	) throws StorageException, UnauthorizedException {
		// The report is loaded first so that a missing id fails before anything is removed;
		// deletion then reaches the deleteElement and deletePermissions overrides.
		deleteElementAndPermissions(getElementWithExistsCheck(reportID));
	}

	/**
	 * Creates a new quality report with a new unique id set in the metadata.
	 *
	 * @param newReport The report to store. If its slide-list is empty a title slide with the report information will be added.
	 * @return The new id of the report if successful.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_QUALITY_REPORTS)
	@Operation(summary = "Create quality report", description = "Creates a new quality report.", tags = "Reporting")
	public String createQualityReport(
			@RequestBody(required = true) QualityReport newReport
	) throws UnauthorizedException, StorageException {
		createElementAndPermissions(newReport);
		// The createElement override writes the generated id into the report's metadata, so this
		// returns the id under which the report was stored.
		return newReport.getMetaInfo().getId();
	}

	/**
	 * Updates an already existing quality report in the storage (an updated copy of the report needs to be sent).
	 *
	 * @param oldReportID The id of the report that was edited
	 * @param newReport   The updated copy of the old report.
	 */
	@PUT
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, permissions = EBasicPermission.EDIT, entityPathParameter = "id")
	@Operation(summary = "Put quality report", description = "Updates/Renames an existing quality report.", tags = "Reporting")
	public void putQualityReport(
			@Parameter(description = "The id of the report that gets an update.") @PathParam("id") String oldReportID,
			@RequestBody(required = true) QualityReport newReport
	) throws StorageException {
		// The old report is fetched only to check that the id exists; updateElement does not use
		// it.
		QualityReport oldReport = getElementWithExistsCheck(oldReportID);
		// The path id overwrites any id in the body, so an update always replaces the report at
		// that path and cannot move it to another id.
		newReport.getMetaInfo().setId(oldReportID);
		this.updateElement(oldReport, newReport);
	}

	private QualityReportsIndex openReportIndex() throws StorageException {
		return openGlobalIndex(QualityReportsIndex.class, null);
	}

	/**
	 * A list entry sent to clients: the report's meta info and profile plus the resolved author
	 * and the slide totals. The slides themselves are not passed to the super constructor, so only
	 * their counts are carried.
	 */
	@SuppressWarnings("JdkObsolete")
	@ExportToTypeScript
	private static class UserResolvedQualityReport extends QualityReport {

		private static final long serialVersionUID = 1L;

		@JsonProperty("user")
		private final User user;
		@JsonProperty("slideCount")
		private final int slideCount;
		@JsonProperty("draftSlideCount")
		private final int draftSlideCount;

		private UserResolvedQualityReport(QualityReport report, User user) {
			super(report.getMetaInfo(), report.getReportProfile());

			this.user = user;
			this.slideCount = report.getSlides().size();
			// The stream count is a long, and toIntExact throws rather than wrapping if it exceeds
			// int range; for example, five slides of which two are drafts give slideCount 5 and
			// draftSlideCount 2.
			this.draftSlideCount = Math.toIntExact(report.getSlides().stream().filter(b -> b.getSlideParameters().slideIsDraft()).count());
		}
	}

	@Override
	protected void deleteElement(QualityReport elementToDelete) throws StorageException {
		openReportIndex().removeReport(elementToDelete);
	}

	@Override
	protected void deletePermissions(QualityReport reportToDelete) throws StorageException, UnauthorizedException {
		// Removes the role assignments tied to this report's id in the reports scope, so no grants
		// stay behind for a deleted id.
		this.getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(EBasicPermissionScope.REPORTS, reportToDelete.getMetaInfo().getId());
	}

	@Override
	protected QualityReport getElement(String reportId) throws StorageException {
		return openReportIndex().getQualityReport(reportId);
	}

	@Override
	protected void updateElement(QualityReport oldElement, QualityReport newElement) throws StorageException {
		// Storing under the unchanged id replaces the stored report with the new one.
		openReportIndex().storeReport(newElement);
	}

	@Override
	protected void createElement(QualityReport newReport) throws StorageException {
		// Validation runs first, so an invalid report throws a BadRequestException before any
		// title slide, id or index entry is created. It also rejects a missing default project,
		// which makes the default project setting read below non-null.
		new ReportValidator(newReport).validateReportOrThrow(getIndexLayer());

		// if there are no slides yet, add a title slide as domain logic outside the model
		if (newReport.getSlides().isEmpty()) {
			String resolvedProjectName = getIndexLayer().resolveProject(
					newReport.getReportProfile().getDefaultProjectSetting().getProjectOrAlias()).getName();
			newReport.addSlide(new TitleSlide(newReport.getMetaInfo().getName(), newReport.getReportProfile(), resolvedProjectName));
		}
		QualityReportsIndex qualityReportsIndex = openReportIndex();
		// The id comes from the index and is written into the metadata before storing, so the
		// stored report and the returned id agree.
		String id = qualityReportsIndex.generateIdForNewReport();
		newReport.getMetaInfo().setId(id);
		qualityReportsIndex.storeReport(newReport);
	}

	@Override
	protected void createPermissions(QualityReport newReport)
			throws StorageException, UnauthorizedException {
		// Ownership is keyed on the report id, so this depends on createElement having set it
		// already.
		this.getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.REPORTS, newReport.getMetaInfo().getId());
	}

	@Override
	protected List<String> listElementNames() throws ServiceException, StorageException {
		// The first of the lists returned by the index is used as the element names.
		return openReportIndex().getQualityReports().extractFirstList();
	}

}
