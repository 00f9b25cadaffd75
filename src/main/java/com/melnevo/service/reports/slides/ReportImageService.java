/*
 * Stores and serves images that report slides refer to, all kept in one global ImageSlideIndex
 * keyed by image id. An upload picks a free id based on the file name, stores the bytes and
 * returns the id. getFullUrlForImageKey turns that id into the path the GET method serves. Viewing
 * needs report view permission and uploading needs edit permission, while the stored ids are not
 * tied to the report id.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.ImageSlideIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Provides methods to store and retrieve images for report slides.
 */
@Path("api/reports/{reportId}/images")
public class ReportImageService extends ApiBase {

	/** Get full API URL for image with given key */
	@Nonnull
	public static String getFullUrlForImageKey(String reportId, String imageKey) {
		// An empty key gives an empty string instead of a path that ends in /images/.
		if (StringUtils.isEmpty(imageKey)) {
			return "";
		}

		// For example, report "r1" and key "chart.png" give "api/reports/r1/images/chart.png", a
		// relative path without a leading slash that matches this class's path template.
		return "api/reports/" + reportId + "/images/" + imageKey;
	}

	/**
	 * Return a stored image. This could for example be a chart which was aggregated from different data.
	 */
	@GET
	@Path("/{id}")
	@Produces({ "image/png", "image/jpg", "image/gif", "image/tiff" })
	@Operation(summary = "Returns an image that has been stored previously using this service", tags = "Reporting")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.VIEW)
	public Response getSlideImage(@Parameter(description = "The unique image id that was returned by the POST call " +
			"to this service.") @PathParam("id") String imageId)
			throws StorageException, BadRequestException {
		ImageSlideIndex imageSlideIndex = openGlobalIndex(ImageSlideIndex.class, null);

		byte[] image = imageSlideIndex.getSlideImage(imageId);
		// A missing image and a stored zero-length array are both reported as a bad request.
		if (image == null || image.length == 0) {
			throw new BadRequestException("Requested image not found on server");
		}

		// The bytes are already in memory, and the streaming output writes them only when the
		// response body is sent.
		return Response.ok().entity((StreamingOutput) output -> {
			output.write(image);
			output.flush();
		}).build();
	}

	/**
	 * Uploads and stores the image contained in the POST multi-part body
	 *
	 * @return The key of the item as String
	 */
	@POST
	@Operation(summary = "Stores the passed image and returns a unique key to reference it in future scenarios", tags =
			"Reporting")
	@Consumes("multipart/form-data")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.EDIT)
	public String uploadImage(@FormDataParam("slide-image") InputStream uploadedImageInputStream,
							  @FormDataParam("slide-image") FormDataContentDisposition imageFileDetail)
			throws BadRequestException, StorageException {
		ImageSlideIndex imageSlideIndex = openGlobalIndex(ImageSlideIndex.class, null);

		// A file name absent from the form data falls back to the base name "image".
		String originalImageId = imageFileDetail.getFileName();
		if (originalImageId == null) {
			originalImageId = "image";
		}

		String newImageId = originalImageId;

		try {

			int counter = 0;
			// The known ids are copied into a set once, so the search loop below does cheap
			// lookups instead of querying the index.
			HashSet<String> imageIds = new HashSet<>(imageSlideIndex.getAllImageIds());

			// Suffixes are added to the original name, not to the last candidate: if "a.png" and
			// "a.png0" exist, the loop tries "a.png0" and then "a.png1", and returns "a.png1".
			while (imageIds.contains(newImageId)) {
				newImageId = originalImageId + counter;
				counter++;
			}

			// The whole upload is read into memory only after a free id has been chosen.
			byte[] image = FileSystemUtils.readStreamBinary(uploadedImageInputStream);

			// Because && binds tighter than ||, the text comparison applies only to bodies of
			// exactly four bytes.
			if (image.length == 0 || image.length == 4 && StringUtils.bytesToString(image).equalsIgnoreCase("null")) {
				// an empty body or the plain text "null" counts as no image
				throw new BadRequestException("No valid image file upload given");
			}

			// Stored under the free id, so an existing image with the original name is not
			// overwritten.
			imageSlideIndex.storeSlideImage(newImageId, image);

		} catch (IOException ex) {
			// Failures while reading the upload are reported as a server error, with the cause
			// kept.
			throw new InternalServerErrorException("Could not read uploaded image file", ex);
		}

		// returns the new unique key of the stored image.
		return newImageId;
	}

}
