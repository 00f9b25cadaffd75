package org.solmerio.engine.service.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Base class for REST API endpoints.
 */
public abstract class ApiBase {

	/** The default project path parameter */
	public static final String PROJECT_PATH_PARAMETER = "project";

	/** The name of the query parameter that is used to pass timestamps */
	public static final String TIMESTAMP_PARAMETER_NAME = "t";

	/**
	 * The description of the query parameter that is used to pass timestamps
	 */
	public static final String TIMESTAMP_PARAMETER_DESCRIPTION = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
			+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.";

	/** Base service info. */
	@Context
	protected ISolmeRioServiceInfo info;

	/** Initialize instance. */
	public void init(ISolmeRioServiceInfo info) {
		// The info field is normally filled by JAX-RS @Context injection; this lets code that
		// builds an endpoint itself supply the same service info, on which every getter below
		// depends.
		this.info = info;
	}

	/** Return the service info. */
	protected ISolmeRioServiceInfo getServiceInfo() {
		return info;
	}

	/** Convenience method returning service info data. */
	protected IndexLayer getIndexLayer() {
		return getServiceInfo().getIndexLayer();
	}

	/** Convenience method returning service info data. */
	protected ILogger getLogger() {
		return getServiceInfo().getLogger();
	}

	/** Convenience method returning service info data. */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() {
		return getServiceInfo().getGlobalStorageSystem();
	}

	/** Convenience method returning service info data. */
	protected CommitResolvingStorageSystem getProjectStorageSystem() {
		return getServiceInfo().getProjectStorageSystem();
	}

	/** Convenience method returning service info data. */
	protected CommitResolvingStorageSystem getProjectStorageSystem(String project)
			throws StorageException {
		return getServiceInfo().getProjectStorageSystem(project);
	}

	/** Convenience method returning service info data. */
	protected ServicePermissions getPermissions() {
		return getServiceInfo().getPermissions();
	}

	/** Convenience method returning service info data. */
	protected User getUser() {
		return getServiceInfo().getUser();
	}

	/**
	 * Open project index. The HistoryAccessOption of the storage system is used
	 * (i.e. the current commit).
	 * 
	 * @return Instance of persistence.index.IProjectIndex.
	 */
	protected <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			HistoryAccessOption opt) throws StorageException {

		return getProjectStorageSystem().openProjectIndex(indexClass, opt);
	}

	/**
	 * Open project index with dynamic name. The HistoryAccessOption of the
	 * storage system is used (i.e. the current commit).
	 * 
	 * @return Instance of persistence.index.IProjectIndexWithDynamicName.
	 */
	protected <T extends IProjectIndexWithDynamicName> T openProjectIndex(
			Class<T> indexClass, String projectDiscriminator,
			HistoryAccessOption opt) throws StorageException {

		return getProjectStorageSystem().openProjectIndex(indexClass,
				projectDiscriminator, opt);
	}

	/** Check for the existence of a specific project index */
	protected boolean projectIndexExists(String projectDiscriminator) {
		return getProjectStorageSystem().hasIndex(projectDiscriminator);
	}

	/**
	 * Open global index.
	 * 
	 * @return Instance of persistence.index.IGlobalIndex.
	 */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass,
			HistoryAccessOption opt) throws StorageException {

		return getGlobalStorageSystem().openGlobalIndex(indexClass, opt);
	}

	/**
	 * Open store in the project storage system.
	 * 
	 * @param storeName
	 *            The name of the store to be opened. This name needs to be
	 *            registered in the index with the specified class.
	 * @param indexClass
	 *            The class of the index for which the store should be opened.
	 * 
	 * @return The IStore instance.
	 * @throws StorageException
	 */
	protected IStore openStoreInProject(String storeName,
			Class<? extends IndexBase> indexClass) throws StorageException {

		SchemaAwareStorageSystem system = getProjectStorageSystem();
		// The project storage system is both the receiver and the third argument. openStoreGlobal
		// uses the same argument pattern on the global system, so only the storage system decides
		// where the store lives.
		return system.openStoreChecked(storeName, indexClass, system, true,
				null);
	}

	/**
	 * Open branching layer.
	 * 
	 * @param storeName
	 *            The name of the store to be opened. This name needs to be
	 *            registered in the index with the specified class.
	 * @param indexClass
	 *            The class of the index for which the branching layer should be opened.
	 * 
	 * @return The IBranchingLayer instance.
	 * @throws StorageException
	 */
	protected IBranchingLayer openBranchingLayerInProject(String storeName,
			Class<? extends IndexBase> indexClass) throws StorageException {

		SchemaAwareStorageSystem system = getProjectStorageSystem();
		// The store name must be registered in the given index class, just as for
		// openStoreInProject.
		return system.openBranchingLayer(storeName, indexClass);
	}

	/** Open store in the global storage system. */
	protected IStore openStoreGlobal(String storeName,
			Class<? extends IndexBase> indexClass) throws StorageException {

		SchemaAwareStorageSystem system = getGlobalStorageSystem();
		return system.openStoreChecked(storeName, indexClass, system, true,
				null);
	}

	/**
	 * Resolves the given commit descriptor using the commit descriptor index
	 * of the current project.
	 * 
	 * @see UnresolvedCommitDescriptorUtils#resolve(UnresolvedCommitDescriptor,
	 *      Callable)
	 */
	public CommitDescriptor resolve(
			UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {
		// The commit descriptor index is passed as a callable, so this method never opens it
		// itself; it is opened only when the utility invokes the callable.
		return UnresolvedCommitDescriptorUtils.resolve(
				unresolvedCommitDescriptor,
				() -> openProjectIndex(CommitDescriptorIndex.class, null));
	}

	/**
	 * Determines the correct {@link HistoryAccessOption} for a given
	 * {@link UnresolvedCommitDescriptor}. If no {@link CommitDescriptor} is
	 * provided, the default branch head is used.
	 * 
	 * @param unresolvedCommitDescriptor
	 *            the {@link UnresolvedCommitDescriptor} to be parsed.
	 * @return the determined {@link HistoryAccessOption}.
	 */
	protected HistoryAccessOption determineHistoryOption(
			UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {

		// A null descriptor means no commit was requested, so the head of the default branch is
		// read.
		if (unresolvedCommitDescriptor == null) {
			return readDefaultBranchHead();
		}

		return IndexUtils
				.createReadHistoryAccessOption(resolve(unresolvedCommitDescriptor));
	}

	/**
	 * Alternative of {@link #
	 * determineHistoryOption(UnresolvedCommitDescriptor)} with specified
	 * project id.
	 */
	protected HistoryAccessOption determineHistoryOption(
			UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			String project) throws StorageException {

		if (unresolvedCommitDescriptor == null) {
			// Same fallback as readDefaultBranchHead, but it reads the default branch of the given
			// project's storage system rather than the current project's.
			String defaultBranchName = getDefaultBranchName(getProjectStorageSystem(project));
			if (defaultBranchName != null) {
				return HistoryAccessOption.readHead(defaultBranchName);
			}
			return HistoryAccessOption.readHeadUnbranched();
		}

		// The callable must open the index of the given project, not the current one, or the
		// descriptor would be resolved against the wrong commit history.
		return IndexUtils
				.createReadHistoryAccessOption(UnresolvedCommitDescriptorUtils
						.resolve(unresolvedCommitDescriptor,
								() -> getProjectStorageSystem(project)
										.openProjectIndex(
												CommitDescriptorIndex.class,
												null)));
	}

	/**
	 * Determines the {@link HistoryAccessOption} for reading the head of the
	 * defaultBranch.
	 */
	protected HistoryAccessOption readDefaultBranchHead()
			throws StorageException {
		String defaultBranchName = getDefaultBranchName();
		// A null branch name means the project has no default branch, so the head is read without
		// a branch.
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		}
		return HistoryAccessOption.readHeadUnbranched();
	}

	/**
	 * Determines the name of the default branch. Returns {@code null} if there
	 * is no default branch defined.
	 */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/** Return default branch for given project. */
	protected String getDefaultBranchName(String project)
			throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem(project));
	}

	/** Generic method for determining default branch. */
	public static String getDefaultBranchName(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// This is static so that callers without an endpoint instance can use it, given only a
		// storage system.
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		return commitDescriptorIndex.getDefaultBranchName();
	}

	/**
	 * Parses the commit and resolves the result to an existing commit.
	 * 
	 * For details on the syntax refer to the documentation for
	 * {@link UnresolvedCommitDescriptorUtils#parseCommit(String)}.
	 * 
	 * @param s
	 *            the {@link String} to be parsed as an
	 *            {@link UnresolvedCommitDescriptor}.
	 * 
	 * @return the resolved commit
	 * 
	 * @throws StorageException
	 *             in case the commit descriptor index could not be accessed
	 */
	public CommitDescriptor parseCommit(String s) throws StorageException {
		// Parsing happens before any index access, so a malformed string fails without opening the
		// commit descriptor index.
		return resolve(UnresolvedCommitDescriptorUtils.parseCommit(s));
	}

	/**
	 * Utility method to parse a commit with the specified string and then
	 * resolve it to a commit descriptor. The provided fallback timestamp is
	 * used if (and only if) the resolved commit does not have an informative
	 * timestamp, i.e. the parsed commit was just referring to a branch without
	 * giving the timestamp.
	 */
	protected CommitDescriptor parseCommitWithFallbackTimestamp(String commit,
			long fallbackTimestamp) throws StorageException {
		return parseCommitWithFallbackTimestamp(
				UnresolvedCommitDescriptorUtils.parseCommit(commit),
				fallbackTimestamp);

	}

	/**
	 * Utility method to resolve the given commit to a commit descriptor. The
	 * provided fallback timestamp is used if (and only if) the resolved commit
	 * does not have an informative timestamp, i.e. the commit was just
	 * referring to a branch without giving the timestamp.
	 */
	protected CommitDescriptor parseCommitWithFallbackTimestamp(
			UnresolvedCommitDescriptor commit, long fallbackTimestamp)
			throws StorageException {
		CommitDescriptor commitDescriptor = resolve(commit);
		// Long.MAX_VALUE marks a commit that named only a branch, i.e. its head. For example
		// "main" with fallback 1000 becomes (main, 1000), while "main:500" keeps 500. Any other
		// timestamp is returned unchanged.
		if (commitDescriptor.getTimestamp() == Long.MAX_VALUE) {
			return new CommitDescriptor(commitDescriptor.getBranchName(),
					fallbackTimestamp);
		} else {
			return commitDescriptor;
		}
	}

	/**
	 * Parses and resolves a list of commits in string format.
	 * 
	 * @see #parseCommit(String)
	 */
	protected List<CommitDescriptor> parseCommits(List<String> commits)
			throws StorageException {
		// Results keep the input order. An empty input gives an empty list. The first commit that
		// fails to resolve throws, and no partial list is returned.
		List<CommitDescriptor> commitDescriptors = new ArrayList<>(
				commits.size());
		for (String commit : commits) {
			commitDescriptors.add(parseCommit(commit));
		}
		return commitDescriptors;
	}

	/** Opens the commit descriptor index. */
	protected CommitDescriptorIndex openCommitDescriptorIndex()
			throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/**
	 * Resolves the parent of the given commit using the commit descriptor
	 * index.
	 * 
	 * @throws StorageException
	 *             in case commit descriptor index could not be accessed.
	 * 
	 * @return the resolved parent commit.
	 */
	protected CommitDescriptor resolveParent(CommitDescriptor commit)
			throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolveParent(commit,
				openCommitDescriptorIndex());
	}

	/**
	 * @see ServicePermissions#getVisibleProjects(boolean, boolean, boolean).
	 *      All available projects, no alias resolution.
	 */
	protected List<String> getVisibleProjectsWithoutAliasResolution()
			throws StorageException {
		return getPermissions().getVisibleProjects(false, false, false);
	}

	/**
	 * @see ServicePermissions#getVisibleProjects(boolean, boolean, boolean).
	 *      All available projects, with alias resolution.
	 */
	protected List<String> getVisibleProjectsWithAliasResolution()
			throws StorageException {
		// Only the first flag differs from getVisibleProjectsWithoutAliasResolution, and it
		// switches alias resolution on.
		return getPermissions().getVisibleProjects(true, false, false);
	}

	/** Creates the URI of a redirect target, taking the URL prefix into account. */
	protected static URI createRedirectUri(String url, String urlPrefix) {
		// The URL prefix is applied so that the redirect target still resolves when the server is
		// deployed under a path prefix.
		return URI.create(HttpRequestUtils.getRedirectLocation(url, urlPrefix));
	}

	/** Returns a response builder for performing a 303 redirect */
	protected Response.ResponseBuilder createRedirectResponseBuilder(
			String targetUrl) {
		// A 303 status tells the client to fetch the target with GET, whatever method the original
		// request used.
		return Response.seeOther(createRedirectUri(targetUrl,
				getServiceInfo().getServerConfiguration().getUrlPrefix()));
	}

	/** Reads a BodyPart instance and returns the content as String. */
	public static String readBodyPart(BodyPart bodyPart) throws IOException {
		// The content is always decoded as UTF-8, whatever charset the part declares.
		return FileSystemUtils.readStreamUTF8(bodyPart.getEntityAs(InputStream.class));
	}

	/**
	 * Given a multi-part, this method extracts the individual body parts from
	 * the content and returns a list of {@link BodyPartWrapper} instances
	 * containing file names and body part contents.
	 * 
	 * @param multiPart
	 *            a MultiPart object, mostly used for file uploads. Each part
	 *            has content disposition followed by a file and/or file name.
	 * @param disposition
	 *            key in the disposition identifying the body parts to be
	 *            extracted, e.g. 'data' or 'logFile'
	 * 
	 * @return a list of {@link BodyPartWrapper} instances (containing file name
	 *         and body part content for each extracted body part)
	 * 
	 * @throws IOException
	 *             in case input stream of a body part could not be read.
	 */
	public static List<BodyPartWrapper> extractBodyParts(MultiPart multiPart,
			String disposition) throws IOException {

		List<BodyPartWrapper> result = new ArrayList<>();

		for (BodyPart bodyPart : multiPart.getBodyParts()) {
			// Every part must carry a form-data content disposition, or this cast fails with a
			// ClassCastException.
			FormDataContentDisposition dispo = (FormDataContentDisposition) bodyPart
					.getContentDisposition();

			// The name is matched exactly and case-sensitively. Every matching part is kept in
			// upload order, and if none match the list is empty.
			if (dispo.getName().equals(disposition)) {
				result.add(new BodyPartWrapper(dispo.getFileName(),
						readBodyPart(bodyPart)));
			}
		}
		return result;
	}
}
