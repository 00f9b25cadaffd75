/*
 * Answers GET requests with analysis profiles and the projects that use them, either for all
 * visible profiles or for the one profile named in the request target. process first opens the
 * project index and the global profile index into fields that the two handlers then read, so it
 * must run before either handler. Both handlers build a map from profile name to usage info
 * through getProjectsByProfile. They then turn each profile into either that usage info or, when
 * the detail parameter is true, a detailed object that also carries the full profile.
 * getProjectsByProfile is public and static, and AnalysisProfileService also uses it to find which
 * projects reference a profile.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.configuration.service.AnalysisProfileWithProjects;
import com.melnevo.index.configuration.service.AnalysisProfileWithProjectsBase;
import com.melnevo.service.permissions.PermissionFilterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows querying of analysis profiles and the referenced projects.
 */
@ASolmeRioService(id = "analysis-profile-infos", scopes = {
		ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows querying of analysis profiles together with their referenced projects.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns a list of java type List<AnalysisProfileUsageInfoWithProjects>, "
		+ "a list of java type List<AnalysisProfileWithProjects>, "
		+ "a single  AnalysisProfileNameWithProjectsAndPermissions "
		+ "or a single AnalysisProfileWithProjects.", description = "If the service is followed by a slash and the analysis profile name a single object is returned."
		+ " Otherwise data for all analysis profiles is returned as a list."
		+ " If the 'detail' is supplied the service returns objects of java type AnalysisProfileWithProjects instead of AnalysisProfileUsageInfoWithProjects.")
@ASolmeRioServiceParameterDoc(name = AnalysisProfileInfoService.DETAIL_PARAMETER_NAME, methods = {
		EHttpMethod.GET }, description = "If true the service returns "
		+ " objects of java type DetailedAnalysisProfileInfo instead of SimpleAnalysisProfileInfo..")
public class AnalysisProfileInfoService extends SolmeRioServiceBase {

	/**
	 * The parameter used to indicate that the detailed analysis profiles shall
	 * be returned.
	 */
	protected static final String DETAIL_PARAMETER_NAME = "detail";

	// Both fields are assigned in every process call before a handler runs, and the handlers read
	// them from here only.
	private ProjectIndex projectIndex;
	private AnalysisProfileIndex analysisProfileIndex;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// Only GET is accepted, and this check runs before any index is opened.
		query.checkMethod(EHttpMethod.GET);
		String target = query.getTarget();

		// The flag is read once and passed down, so the handler and every profile conversion use
		// the same value.
		boolean shouldIncludeDetails = shouldIncludeDetails(query);

		projectIndex = getIndexLayer().openProjectIndex();
		analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		// An empty target means the request addressed the service itself, so all visible profiles
		// are listed; otherwise the target is taken as a single profile name.
		if (StringUtils.isEmpty(target)) {
			return handleGetAllQuery(query, shouldIncludeDetails);
		} else {
			return handleGetQuery(target, query, shouldIncludeDetails);

		}
	}

	/** Handle a GET for an individual analysis profile */
	private HttpResult handleGetQuery(String analysisProfileName,
			HttpQuery query, boolean includeDetails)
			throws BadRequestException, StorageException,
			UnauthorizedException {
		AnalysisProfile profile = analysisProfileIndex
				.getValue(analysisProfileName);
		// An unknown name is reported as a bad request before the permission check runs, so it is
		// reported whatever the caller's rights.
		if (profile == null) {
			throw new BadRequestException("Profile '" + analysisProfileName
					+ "' not found.");
		}
		// check permissions, note that we check this even in the case when
		// there are no projects connected to the profile
		getPermissions().checkBasicPermission(
				EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.VIEW);
		// Passes true, so projects under reanalysis still count as users of the profile here,
		// unlike in the list query.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(
				projectIndex, getPermissions(), true,
				getServiceInfo().getIndexLayer());

		AnalysisProfileWithProjectsBase result = getAnalysisProfileInfo(profile,
				includeDetails, projectsByProfile);
		return serializeObjectToHttp(result, query);
	}

	/** Handle a GET for the list of analysis profiles */
	private HttpResult handleGetAllQuery(HttpQuery query,
			boolean includeDetails) throws StorageException {
		// Passes false, so projects currently being reanalyzed are left out of every profile's
		// project list in the overview.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(
				projectIndex, getPermissions(), false,
				getServiceInfo().getIndexLayer());

		// Only profiles the caller may see are converted; all of them share one map, so the
		// project scan runs once for the whole list and not once per profile.
		List<AnalysisProfileWithProjectsBase> result = CollectionUtils.map(
				PermissionFilterUtils.getVisibleAnalysisProfiles(
						getPermissions(), analysisProfileIndex),
				analysisProfile -> getAnalysisProfileInfo(analysisProfile,
						includeDetails, projectsByProfile));

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Get the analysis profile information from the provided analysisProfile and
	 * projectsByProfile map.
	 */
	private static AnalysisProfileWithProjectsBase getAnalysisProfileInfo(
			AnalysisProfile analysisProfile, boolean includeDetails,
			Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile) {
		String profileName = analysisProfile.getName();
		AnalysisProfileUsageInfoWithProjects projectsUsingProfile;
		// A profile that no scanned project references has no map entry, so it gets an empty
		// project list with the permissions flag false.
		if (projectsByProfile.containsKey(profileName)) {
			projectsUsingProfile = projectsByProfile.get(profileName);
		} else {
			projectsUsingProfile = new AnalysisProfileUsageInfoWithProjects(
					profileName, new ArrayList<>(), false);
		}

		if (includeDetails) {
			// The detailed form takes the project list and the permissions flag from the usage
			// info and adds the profile itself.
			return new AnalysisProfileWithProjects(analysisProfile,
					projectsUsingProfile.getReferencedProjects(),
					projectsUsingProfile.areProjectsMissingBecauseOfPermissions());
		} else {
			// In the short form the map entry itself is returned, so the same object that
			// getProjectsByProfile filled is serialized.
			return projectsUsingProfile;
		}
	}

	/**
	 * Read the {@value #DETAIL_PARAMETER_NAME} parameter from the given query
	 * and indicate if the report should include details.
	 */
	private static boolean shouldIncludeDetails(HttpQuery query) {
		// This value chooses the response type: when true each profile becomes an
		// AnalysisProfileWithProjects, otherwise only its usage info is returned.
		return query.getBooleanParameter(DETAIL_PARAMETER_NAME);
	}

	/**
	 * Returns a map, where each key is an analysis profile name and the value is
	 * the list of projects using that profile.
	 */
	public static Map<String, AnalysisProfileUsageInfoWithProjects> getProjectsByProfile(
			ProjectIndex projectIndex, ServicePermissions permissions,
			boolean includeReanalyzing, IndexLayer indexLayer)
			throws StorageException {
		// Keys are the profile names found in each project's configuration; a profile that no
		// remaining project references gets no key at all.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsUsingProfile = new HashMap<>();
		PairList<String, ProjectInfo> projectIndexEntries = projectIndex
				.getAllEntries();
		// Both lists come from the same entry list, so index i in each refers to the same project.
		List<String> projectIds = projectIndexEntries.extractFirstList();
		List<ProjectInfo> projectInfos = projectIndexEntries.extractSecondList();

		for (int i = 0; i < projectIds.size(); i++) {
			ProjectInfo projectInfo = projectInfos.get(i);

			// skip projects that are being deleted
			if (projectInfo.isDeleting()) {
				// Projects being deleted never reach the map, so they neither appear in lists nor
				// count as users of a profile.
				continue;
			}
			// skip projects that are being reanalyzed right now, unless the
			// caller would like them back
			if (!includeReanalyzing && projectInfo.isReanalyzing()) {
				continue;
			}

			// Each remaining project's own storage system is opened to read its configuration, so
			// the cost of this method grows with the number of projects.
			SchemaAwareStorageSystem projectStorageSystem = indexLayer
					.openProjectStorageSystem(projectIds.get(i));
			MetaIndex metaIndex = projectStorageSystem.openProjectIndex(
					MetaIndex.class, null);

			ProjectConfiguration projectConfiguration = metaIndex
					.getValue(ProjectConfiguration.class);

			// The entry is created before the permission check, so a profile used only by projects
			// the caller cannot view still gets an entry, with an empty list and the flag set.
			// Example: projects A and B use profile P, the caller may view only A, and project C
			// is being deleted; the result maps P to the list [A] with the permissions flag true.
			AnalysisProfileUsageInfoWithProjects analysisProfileUsageInfoWithProjects = projectsUsingProfile
					.computeIfAbsent(
							projectConfiguration.getAnalysisProfileName(),
							analysisProfileName -> new AnalysisProfileUsageInfoWithProjects(
									analysisProfileName, new ArrayList<>(),
									false));
			// Projects the caller cannot view are never added to the list and only set the flag,
			// so callers learn that more users exist without learning which ones.
			if (!permissions.userHasProjectPermission(projectInfo.getId(),
					EProjectPermission.VIEW)) {
				analysisProfileUsageInfoWithProjects
						.setProjectsMissingBecauseOfPermissions(true);
			} else {
				analysisProfileUsageInfoWithProjects.getReferencedProjects().add(
						projectInfo);
			}
		}

		return projectsUsingProfile;
	}
}
