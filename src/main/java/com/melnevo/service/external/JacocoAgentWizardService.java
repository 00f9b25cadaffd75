package com.melnevo.service.external;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.melnevo.core.options.BaseUrlOption;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AccessKeyService;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionFilter;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Provides backend endpoints for the JaCoCo Agent configuration wizard in the UI. */
@Path("api/projects/{project}/jacoco-wizard")
public class JacocoAgentWizardService extends ApiBase {

	/** Returns all data required for rendering the JaCoCo Agent wizard. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Input for the JaCoCo Agent wizard.", description = "Returns the input needed to render the JaCoCO Agent wizard in the UI.")
	public JacocoAgentWizardInput getWizardInput(@PathParam(value = "project") String projectOrAlias)
			throws StorageException {
		// The flag lets the UI warn in advance. downloadConfigFile rejects requests while no base
		// URL is set.
		return new JacocoAgentWizardInput(guessIncludedPackages(), getUsersWithUploadPermission(projectOrAlias),
				BaseUrlOption.getBaseUrl(getGlobalStorageSystem()) != null);
	}

	/**
	 * Returns a list of packages which should be included by default based on
	 * the given project in this Melnevo instance.
	 */
	private List<String> guessIncludedPackages() throws StorageException {
		// Packages are guessed only from types visible at the head of the default branch.
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, HistoryAccessOption.readHead(getDefaultBranchName()));
		Set<String> typeNames = typeIndex.getAllTypeNames();

		// The set collapses types that share a package into one Package.
		Set<Package> packages = CollectionUtils.mapToSet(typeNames, Package::new);
		return calculateIncludedPackages(packages);
	}

	/**
	 * Returns a list of users who are allowed to perform coverage uploads for
	 * the given project or an alias of it.
	 */
	private List<String> getUsersWithUploadPermission(String projectOrAlias) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		PermissionFilter<User, EBasicPermission> filter = new PermissionFilter<>(
				getPermissions().getPermissionLookup(EBasicPermissionScope.USERS), User::getUsername,
				EBasicPermission.EDIT);
		// Only users the caller may edit are offered, matching the checkUserEdit call made when
		// the file is downloaded.
		List<User> editableUsers = filter.filter(userIndex.getAllEntries().extractSecondList());

		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = getIndexLayer().getStorageCacheProvider()
				.getCacheProvider("__global__").getCacheAccess(PermissionCache.class);
		// These global indexes are opened once and shared by the per-user checks below.
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex,
				permissionCacheAccess);

		// StorageException from a single user's check propagates and fails the whole request.
		List<User> usersWithUploadPermission = CollectionUtils.filterWithException(editableUsers,
				(user) -> hasUploadPermission(user, projectOrAlias, projectIndex, permissionIndex,
						userPermissionsProvider));

		return CollectionUtils.map(usersWithUploadPermission, User::getUsername);
	}

	/** Checks whether the given user has the upload permission. */
	private static boolean hasUploadPermission(User user, String projectOrAlias, ProjectIndex projectIndex,
			PermissionIndex permissionIndex, UserPermissionsProvider userPermissionsProvider) throws StorageException {
		ServicePermissions permissions = new ServicePermissions(
				userPermissionsProvider.getUserPermissions(user), projectOrAlias,
				projectIndex, permissionIndex);
		return permissions.userHasProjectPermission(EProjectPermission.EXTERNAL_UPLOADS);
	}

	/**
	 * Given a user specified upload user and access, creates a configuration
	 * file and returns it as response.
	 */
	@GET
	@Path("jacocoagent.properties")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Download JaCoCo Agent configuration.", description = "Allows the user to download the config file the JaCoCo Agent wizard UI created.")
	public Response downloadConfigFile(@BeanParam ConfigFileRequest request)
			throws StorageException, ServiceException {
		String accessKey = getOrCreateAccessKey(request.userName);

		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());
		if (baseUrl == null) {
			throw new BadRequestException("No base URL configured in the Melnevo admin settings");
		}

		String fileContent = createConfigFileContent(baseUrl, request.userName, accessKey,
				request.projectOrAlias, request.partition, request.includedPackages);

		return ResponseUtils.getFileDownloadResponse(fileContent, MediaType.TEXT_PLAIN_TYPE,
				"jacocoagent.properties");
	}

	/** Returns the access key for the given user or creates a new one. */
	private String getOrCreateAccessKey(String userName) throws StorageException, ServiceException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		User uploadUser = userIndex.getValue(userName);
		// The file embeds this user's access key, so the caller must be allowed to edit that user
		// before a key is read or created.
		getPermissions().checkUserEdit(getUser(), uploadUser);

		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
		String accessKey = accessKeyIndex.getValue(userName);
		// An existing key is reused, so repeated downloads do not replace the key already in use
		// by deployed agents.
		if (StringUtils.isEmpty(accessKey)) {
			accessKey = AccessKeyService.createNewRandomAccessKey(userName, accessKeyIndex, info.getMessageBroker());
		}
		return accessKey;
	}

	/**
	 * Creates the content of the configuration file based on the given
	 * parameters.
	 */
	private static String createConfigFileContent(String url, String userName, String accessToken, String project,
			String partition, List<String> includedPackages) {
		// Leading "*" matches any prefix, and ".*" matches classes and sub-packages. For example,
		// ["com.example", "org.foo"] gives "*com.example.*;*org.foo.*". An empty list gives an
		// empty includes value.
		String includePatterns = includedPackages.stream().map(aPackage -> "*" + aPackage + ".*").collect(
				Collectors.joining(";"));

		StringBuilder builder = new StringBuilder();
		builder.append("includes=").append(includePatterns).append("\n");
		builder.append("melnevo-server-url=").append(url).append("\n");
		builder.append("melnevo-project=").append(project).append("\n");
		builder.append("melnevo-user=").append(userName).append("\n");
		builder.append("melnevo-access-token=").append(accessToken).append("\n");
		builder.append("melnevo-partition=").append(partition).append("\n");

		return builder.toString();
	}

	/**
	 * Given a set of packages, calculates a list of the minimal number of
	 * prefixes to include all packages (and sub-packages).
	 */
	@VisibleForTesting
	static List<String> calculateIncludedPackages(Set<Package> packages) {
		// Types in the default package cannot be covered by a package prefix, so they are dropped.
		// If only such types exist, no prefixes are suggested.
		List<Package> filteredPackages = CollectionUtils.filter(packages, aPackage -> !aPackage.isDefaultPackage());
		if (filteredPackages.isEmpty()) {
			return Collections.emptyList();
		}
		// Each top-level segment is reduced on its own, so "com..." and "org..." never merge into
		// one prefix. Result order follows map iteration and is not defined.
		Map<String, List<Package>> packagesByToplevelPrefix = filteredPackages.stream().collect(
				Collectors.groupingBy(aPackage -> aPackage.getPrefix(1)));

		List<String> result = new ArrayList<>();
		for (List<Package> toplevelGroupedPackages : packagesByToplevelPrefix.values()) {
			result.addAll(calculateIncludedPackagesForToplevelPackage(toplevelGroupedPackages));
		}

		return result;
	}

	/**
	 * Given a set of packages in a first grade package (e.g., all packages
	 * starting with {@code org}), calculates a list of the minimal number of
	 * prefixes to include all packages (and sub-packages).
	 * <p>
	 * To do this, it determines the length of the shortest package in the
	 * collection. It then starts checking the prefixes from the 2nd level (in
	 * the example: {@code org.apache}, {@code org.spring}, {@code org.junit},
	 * etc.) and checks for each prefix length, whether only one of the prefixes
	 * is present. As long as this is the case, it moves one level further down.
	 * If at some point more than one prefix is present, it returns the set of
	 * prefixes that were present at the previous level.
	 */
	private static Set<String> calculateIncludedPackagesForToplevelPackage(List<Package> packages) {
		// The search never goes deeper than the shortest package. A deeper prefix would stop
		// including that package. The group is never empty, so orElse(0) is not reached.
		int minPrefixLength = packages.stream().mapToInt(Package::length).min().orElse(0);
		// Level 2 is always the starting answer, even if it already holds several prefixes.
		// Packages with one segment yield just that segment, so {com, com.a} may both appear.
		Set<String> prefixes = getPrefixes(packages, 2);

		// Example: com.a.b.x and com.a.b.y give min length 4. Level 3 gives {com.a.b}. Level 4
		// gives two prefixes, so {com.a.b} is returned.
		for (int prefixLength = 3; prefixLength <= minPrefixLength; prefixLength++) {
			Set<String> nextPrefixes = getPrefixes(packages, prefixLength);
			if (nextPrefixes.size() > 1) {
				return prefixes;
			}
			prefixes = nextPrefixes;
		}

		return prefixes;
	}

	/** Returns all distinct given prefix length of the given packages. */
	private static Set<String> getPrefixes(List<Package> packages, int prefixLength) {
		return CollectionUtils.mapToSet(packages, aPackage -> aPackage.getPrefix(prefixLength));
	}

	/** A java package definition or type name. */
	@VisibleForTesting
	static class Package implements Comparable<Package> {

		/** All parts of the package. */
		private final List<String> parts;

		/** Constructs a package from a full type name. */
		@VisibleForTesting
		Package(String typeName) {
			// A name without a dot belongs to the default package and gets no parts.
			if (!typeName.contains(".")) {
				parts = Collections.emptyList();
			} else {
				// The last segment is the simple type name and is dropped, so "com.example.Foo"
				// gives [com, example].
				String[] packages = typeName.split("[.]");
				parts = Arrays.asList(packages).subList(0, packages.length - 1);
			}
		}

		/** Returns {@code true} if this is the default package (without name). */
		private boolean isDefaultPackage() {
			return parts.isEmpty();
		}

		/**
		 * Returns the prefix of the given length from the package, e.g., for
		 * com.example.project and length=2, this returns "com.example"
		 */
		private String getPrefix(int length) {
			// Lengths beyond the package's size return the whole package instead of failing.
			// Length 0 gives an empty string.
			int safeLength = Math.min(parts.size(), length);
			return Joiner.on(".").join(parts.subList(0, safeLength));
		}

		/** Returns the length of the package. */
		private int length() {
			return parts.size();
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			Package aPackage = (Package) other;
			return Objects.equals(parts, aPackage.parts);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(parts);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return Joiner.on(".").join(parts);
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(Package other) {
			return this.toString().compareTo(other.toString());
		}
	}

	/** Request bean for the downloadConfigFile endpoint. */
	private static class ConfigFileRequest {

		/** Packages to profile. */
		@Parameter(required = true, description = "All packages that should be profiled (subpackages will be profiled as well)")
		@QueryParam("include")
		private List<String> includedPackages;

		/** Project parameter. */
		@Parameter(required = true, description = "The project ID or alias to which the recorded coverage should be uploaded")
		@PathParam("project")
		private String projectOrAlias;

		/** Username parameter. */
		@Parameter(required = true, description = "The Melnevo user which should be used to perform the upload")
		@QueryParam("user")
		private String userName;

		/** Partition parameter. */
		@Parameter(required = true, description = "The partition in which to store the uploaded coverage in Melnevo")
		@QueryParam("partition")
		private String partition;
	}
}
