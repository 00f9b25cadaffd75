package com.melnevo.service.upload.base;

import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.upload.ExternalReportUploadServiceQueryOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.UriInfo;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Compatibility methods for the old query option syntax, in which the options are passed as query parameters or as
 * multipart form data.
 */
public class LegacyExternalReportUploadServiceUtils extends ApiBase {

	/** Missing query parameter error message snippet */
	public static final String MISSING_PARAMETER_ERROR = "Missing value for parameter ";

	/** Missing version query parameter error message */
	public static final String MISSING_VERSION_PARAMETER_ERROR = MISSING_PARAMETER_ERROR
			+ ExternalUploadServiceUtils.VERSION_PARAMETER_NAME + ".";

	/**
	 * Merges query parameters from the uri query parameters and from submitted form data parameters. Query parameters
	 * from the uri take precendence over form data parameters. Thus, form data will only be included if they are not
	 * already part of the uri query parameters.
	 */
	public static Map<String, String> mergeParameters(UriInfo uri, MultiPart multiPart) throws IOException {
		Map<String, String> parameters = new HashMap<>();
		// Only the first value of a repeated query parameter is kept. URI values are inserted
		// first so that they win over form data.
		uri.getQueryParameters().forEach((key, value) -> parameters.put(key, value.get(0)));

		for (BodyPart part : multiPart.getBodyParts()) {
			// The cast assumes every part carries form-data content disposition.
			FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part.getContentDisposition();
			String parameterName = contentDisposition.getName();
			// Report parts and parts declaring more than 1,048,576 bytes (1 MiB) are never read
			// into the parameter map. A part that declares no size is not excluded by this check.
			if (parameterName.equals(ExternalUploadServiceUtils.REPORT_PARAMETER_NAME)
					|| contentDisposition.getSize() > 1048576) {
				continue;
			}

			String existingParam = parameters.get(parameterName);
			// Besides URI parameters, an earlier form part with the same name also wins over later
			// ones.
			if (existingParam == null) {
				String parameterValue = readBodyPart(part);
				parameters.put(parameterName, parameterValue);
			}
		}
		return parameters;
	}

	/** Represents the given parameters in the form of {@link ExternalUploadServiceQueryOptions}. */
	private static ExternalUploadServiceQueryOptions toExternalUploadServiceQueryOptions(
			Map<String, String> parameters) {
		ExternalUploadServiceQueryOptions options = new ExternalUploadServiceQueryOptions();
		// "t" must stay equal to the query parameter name of the commit field in
		// ExternalUploadServiceQueryOptions.
		options.setCommit(UnresolvedCommitDescriptorUtils.parseCommit(parameters.get("t")));
		options.setRevision(parameters.get(ExternalUploadServiceQueryOptions.REVISION_PARAMETER_NAME));
		options.setRepository(parameters.get(ExternalUploadServiceQueryOptions.REPOSITORY_PARAMETER_NAME));
		return options;
	}

	/**
	 * Represents the given parameters in the form of {@link SessionBasedExternalAnalysisServiceQueryOptions}.
	 */
	private static SessionBasedExternalAnalysisServiceQueryOptions toSessionBasedExternalAnalysisServiceQueryOptions(
			Map<String, String> parameters) {
		ExternalUploadServiceQueryOptions parentOptions = toExternalUploadServiceQueryOptions(parameters);

		String uploadMessage = parameters.get("message");
		// A missing message falls back to a fixed default text. An empty message is kept as is.
		if (uploadMessage == null) {
			uploadMessage = "External analysis data upload";
		}

		return new SessionBasedExternalAnalysisServiceQueryOptions(parentOptions,
				uploadMessage,
				parameters.get("partition"),
				Boolean.parseBoolean(parameters.get("movetolastcommit")));
	}

	/**
	 * Represents the given parameters in the form of {@link ExternalReportUploadServiceQueryOptions}.
	 */
	public static ExternalReportUploadServiceQueryOptions toExternalReportUploadServiceQueryOptionsObject(
			Map<String, String> parameters) {
		SessionBasedExternalAnalysisServiceQueryOptions baseOptions = toSessionBasedExternalAnalysisServiceQueryOptions(parameters);

		// The format value is matched to the enum constant regardless of case.
		EReportFormat format = EnumUtils.valueOfIgnoreCase(EReportFormat.class,
				parameters.get("format"));
		String pathPrefix = parameters.get("path-prefix");
		return new ExternalReportUploadServiceQueryOptions(baseOptions, format, pathPrefix);
	}

	/**
	 * Rethrows the given exception if it is caused by an unknown session ID, otherwise wraps it in a
	 * {@link BadRequestException}.
	 */
	public static void handleNotFoundException(NotFoundException e) {
		// The mapping depends on message text. A NotFoundException other than an unknown session
		// becomes 400; an unknown session stays 404.
		if (e.getMessage().contains("Unknown session ID")) {
			throw e;
		} else {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Wraps the given exception in an {@link InternalServerErrorException} if it reports a closed session, otherwise
	 * rethrows it.
	 */
	public static void handleBadRequestException(BadRequestException e) {
		// Both substrings must occur. A closed session becomes 500 and any other bad request stays
		// 400.
		if (e.getMessage().contains("Session") && e.getMessage().contains("closed")) {
			throw new InternalServerErrorException(e.getMessage(), e);
		} else {
			throw e;
		}
	}

	/**
	 * Check that the version parameter is given. Since legacy uploads also allow to pass parameters as multipart form
	 * data, this is checked on the merged parameters.
	 */
	public static void requireVersionParameter(Map<String, String> parameters) {
		String version = parameters.get(ExternalUploadServiceUtils.VERSION_PARAMETER_NAME);
		// Only an absent parameter fails. An empty version string passes and is looked up later.
		if (version == null) {
			throw new BadRequestException(MISSING_VERSION_PARAMETER_ERROR);
		}
	}
}
