/*
 * Sends one global analysis profile as a file download on GET and imports uploaded profile files
 * on POST. process opens the global profile index once and hands it to the handler for the request
 * method, and rejects every other method. Export takes the profile name from the request target,
 * checks VIEW permission on that name and serializes the profile with the current profile format
 * version. Import passes every uploaded part to a utility that checks permissions and creates the
 * profile.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import java.util.List;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Interface for importing/exporting analysis profiles. The user can upload an
 * analysis profile, which then gets imported or export a specific profile.
 */
@ASolmeRioService(id = "analysis-profile-export", type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for importing/exporting analysis profiles.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The analysis profile as a download.", description = "Downloads the analysis profile with the name given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the analysis profile page.", description = "Adds the uploaded analysis profile.") })
public class AnalysisProfileImportExportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// The index is opened once per request and passed to whichever handler runs, so neither
		// handler opens its own.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(
				AnalysisProfileIndex.class, null);

		switch (query.getMethod()) {

		case GET:
			return exportAnalysisProfile(query, analysisProfileIndex);
		case POST:
			return importAnalysisProfile(query, analysisProfileIndex);
		default:
			// PUT, DELETE and any other method end here with an error instead of a result.
			throw new MethodNotSupportedException(query);
		}
	}

	/** Imports an analysis profile from the request. */
	public HttpResult importAnalysisProfile(HttpQuery query,
			AnalysisProfileIndex analysisProfileIndex) throws ServiceException,
			StorageException {
		// All multipart parts sent under the parameter name "analysisProfile" are collected, so
		// one request can upload several profiles.
		List<LazyMultiPartContent> profileData = HttpRequestUtils
				.getMultipartDataForParameterName("analysisProfile", query);
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// Each part is read fully into bytes and created in turn; an exception from one part ends
		// the loop, so the parts after it are not processed.
		for (LazyMultiPartContent data : profileData) {
			AnalysisProfileUtils
					.createAnalysisProfileWithPermissionCheck(data
							.asByteArray(), analysisProfileIndex,
							getServiceInfo().getSpecificationLoader(),
							getPermissions(), globalStorageSystem);
		}
		// The redirect points at the analysis profiles section of the project page, matching the
		// POST return value documented on the class.
		return redirectIfInteractive(query, "/project.html#analysis-profiles");
	}

	/** Exports an analysis profile. */
	private HttpResult exportAnalysisProfile(HttpQuery query,
			AnalysisProfileIndex analysisProfileIndex) throws StorageException,
			ServiceException {
		// The target is the request path after the service; a target of "Foo.tsanalysisprofile"
		// gives the name "Foo", so a download link can carry the file extension.
		String analysisProfileName = StringUtils.stripSuffix(query.getTarget(),
				".tsanalysisprofile");

		// The permission check runs before the lookup, so a caller without VIEW permission gets
		// the permission error whether or not a profile of that name exists.
		getPermissions().checkBasicPermission(
				EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.VIEW);
		AnalysisProfile analysisProfile = analysisProfileIndex
				.getValue(analysisProfileName);
		if (analysisProfile == null) {
			throw new ServiceNotFoundException("Analysis profile '"
					+ analysisProfileName + "' not found!");
		}

		// The download header reuses the stripped name with the "tsanalysisprofile" extension, so
		// the file name matches the request target.
		return MelnevoVersionContainer.toHttpResult(analysisProfile,
				EAnalysisProfileVersion.CURRENT_VERSION, HttpResult
						.getFileDownloadHeader(analysisProfileName,
								"tsanalysisprofile"));
	}
}
