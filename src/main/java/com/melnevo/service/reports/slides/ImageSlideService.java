/*
 * Serves image slides for a report: a GET returns a default slide, and a POST returns the
 * request's title and comments together with the API path of an image uploaded earlier through
 * ReportImageService. Nothing is read from storage here, so the existence of the image is never
 * checked.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ImageSlide;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * API endpoint for {@link ImageSlide}.
 */
@Path("api/reports/{reportId}/slides/")
public class ImageSlideService extends ApiBase {

	/**
	 * Returns an image slide with default settings.
	 */
	@GET
	@Path("image-slide")
	@Operation(summary = "Returns an image slide with default settings", tags = { "Reporting", "Slides" })
	@RequiresNoPermission
	public ImageSlide getImageSlide() {
		// No report data is read, which is why this method needs no permission.
		return new ImageSlide();
	}

	/**
	 * Returns rendering data for {@link ImageSlide}.
	 */
	@POST
	@Path("image-slide")
	@Operation(summary = "Returns rendering data for image slide based on request parameters", tags = { "Reporting",
			"Slides" })
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.EDIT)
	public ImageSlide.ImageSlideResult createImageSlideResult(
			@RequestBody SlideRenderRequestContent<ImageSlide.ImageSlideParameters> requestContent,
			@PathParam("reportId") String reportId) {

		// The image id is the key that ReportImageService.uploadImage returned for the stored
		// image.
		String imageId = requestContent.getParameters().getImageId();
		// Only null is rejected; an empty id passes and getFullUrlForImageKey turns it into an
		// empty string.
		CCSMAssert.isNotNull(imageId, "Image name must not be null.");

		// we simply return the request parameters and a link to the image stored in the
		// report
		return new ImageSlide.ImageSlideResult(requestContent.getParameters().getSlideTitle(),
				requestContent.getParameters().getComments(), ReportImageService.getFullUrlForImageKey(reportId,
				imageId));
	}

}
