package com.melnevo.service.upload.base;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.repository.IRevisionResolver;
import com.melnevo.index.repository.RevisionResolverFactory;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.service.external.input.RejectOldUploadsOption;

import java.util.List;
import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class of all services that accept external analysis data. */
public abstract class ExternalUploadServiceBase<S extends ExternalUploadServiceQueryOptions> extends ApiBase {

	/** Logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Error message returned when the revision could not be found. */
	public static final String REVISION_NOT_FOUND_ERROR = "Revision provided in the query parameter could not be found.";

	/** Error message returned when the upload timestamp is too old. */
	public static final String TIMESTAMP_TOO_OLD_ERROR = "Upload was rejected, because it refers to a timestamp too far back in time.";

	/** Name of the uploaded file parameter. */
	public static final String UPLOADED_FILE_PARAMETER_NAME = "file";

	/** Description of the session parameter. */
	public static final String SESSION_PARAMETER_DESCRIPTION = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.";

	/**
	 * Determines the commit for the upload. Uses the revision or the commit
	 * provided via the query options. If none are given, we fall back to the
	 * system time.
	 */
	protected CommitDescriptor getUploadCommit(S parameters) throws BadRequestException, StorageException {
		// The revision parameter takes precedence. The commit parameter is read only when no
		// revision is given, so a request carrying both uses the revision.
		CommitDescriptor uploadCommit = null;

		String revision = parameters.getRevision();
		String repository = parameters.getRepository();
		if (revision != null) {
			CommitDescriptor resolvedCommit = resolveRevisionToCommit(revision, repository);
			if (resolvedCommit == null) {
				String message = "Revision " + revision
						+ " not found in Melnevo and also in VCS repository identified in Melnevo as: "
						+ repository;
				LOGGER.warn(message);
				// An unresolvable revision maps to 404 (NotFoundException), not 400.
				throw new NotFoundException(message);
			}
			uploadCommit = resolvedCommit;
		}

		if (uploadCommit == null) {
			// The current time is passed as the fallback timestamp for a commit parameter that
			// carries none.
			uploadCommit = parseCommitWithFallbackTimestamp(parameters.getCommit(), System.currentTimeMillis());

			// This only logs. An upload to an unknown branch is still accepted. Revision-based
			// commits skip this check.
			checkBranchExists(uploadCommit.getBranchName());
		}

		// The age check runs on both paths, so a revision that resolves to an old commit is
		// rejected too.
		rejectUploadIfTooOld(uploadCommit);

		return uploadCommit;
	}

	/**
	 * Given a revision, get its commit key from Melnevo.
	 * If the provided revision could not be found in Melnevo, then resolve the commit key of the revision using VCS.
	 *
	 * <p/>
	 * If the resolution was successfull, then add the revision commit key mapping to RepositoryRevisionIndex so that the next time the upload can be done much faster
	 */
	private CommitDescriptor resolveRevisionToCommit(String revision,
			String repository) throws StorageException {
		CommitDescriptor resolvedCommit;
		resolvedCommit = getCommitDescriptorForRevision(revision, repository);
		if (resolvedCommit == null) {
			LOGGER.info("Revision " + revision
					+ " not found in Melnevo. Resolving revision from VCS repository identified in Melnevo as "
					+ repository);
			// The VCS is also consulted when the index lookup returned null because of ambiguity
			// across repositories.
			resolvedCommit = resolveRevisionFromRepository(revision, repository);
			return resolvedCommit;
		}
		return resolvedCommit;
	}

	/** Resolve the given revision using the RevisionResolver of vcs connectors configured in the project */
	private CommitDescriptor resolveRevisionFromRepository(String revision,
			String repository)
			throws StorageException {
		String project = getServiceInfo().getProjectId();
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(project,
				getIndexLayer());
		RepositoryRevisionIndex repositoryRevisionIndex = openProjectIndex(RepositoryRevisionIndex.class, null);
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			String repositoryIdentifier = connectorConfiguration.getIdentifier();
			// empty repository means that it was not specified by the created upload request, so we take for guaranteed that the revision is in the project repository
			if ((StringUtils.isEmpty(repository)) || repository.equals(repositoryIdentifier)) {
				Optional<IRevisionResolver> optionalRevisionResolver = RevisionResolverFactory
						.getRevisionResolver(getServiceInfo(),
								connectorConfiguration, project);

				// Connectors for which no revision resolver is available are skipped.
				if (!optionalRevisionResolver.isPresent()) {
					continue;
				}

				IRevisionResolver revisionResolver = optionalRevisionResolver.get();
				Optional<CommitDescriptor> optionalCommit = revisionResolver.resolveToCommitDescriptor(revision);

				if (optionalCommit.isPresent()) {
					CommitDescriptor commitDescriptor = optionalCommit.get();
					// The mapping is stored under the repository value from the request, which may
					// be null or empty, not under the connector identifier.
					saveResolvedCommitToIndex(revision, repository, repositoryRevisionIndex, commitDescriptor);
					return commitDescriptor;
				}
			}
		}
		// Null means no matching connector could resolve the revision. The caller turns this into
		// a 404.
		return null;
	}

	/** Persist the resolved commit of the given revision in the {@link RepositoryRevisionIndex} */
	private static void saveResolvedCommitToIndex(String revision, String repository,
			RepositoryRevisionIndex repositoryRevisionIndex, CommitDescriptor commit) throws StorageException {
		RepositoryRevisionIndex.RevisionAndRepository revisionAndRepository = new RepositoryRevisionIndex.RevisionAndRepository(
				revision, repository);
		PairList<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> revisionRepositoryAndCommitDescriptor = new PairList<>();
		revisionRepositoryAndCommitDescriptor.add(revisionAndRepository, commit);
		repositoryRevisionIndex.addValues(revisionRepositoryAndCommitDescriptor);
		LOGGER.info("Revision " + revision + " successfully resolved to " + commit.toServiceCallFormat());
	}

	/** Check if the revision is already assigned to a commit descriptor. */
	private CommitDescriptor getCommitDescriptorForRevision(String revision, String repository)
			throws StorageException {
		RepositoryRevisionIndex repositoryRevisionIndex = openProjectIndex(RepositoryRevisionIndex.class, null);
		PairList<CommitDescriptor, String> possibleRevisions = repositoryRevisionIndex.getCommits(revision);
		int numberOfPossibleCommits = possibleRevisions.size();
		// Index lookup outcomes: zero hits gives null; several hits without a repository gives
		// null; exactly one hit is returned; otherwise the hit for the requested repository, or
		// null.
		if (numberOfPossibleCommits == 0) {
			LOGGER.warn("Revision: " + revision + " not found in RepositoryRevisionIndex");
			return null;
		}
		// Only null counts as an unspecified repository here. An empty string falls through to the
		// repository comparison in the loop.
		if (numberOfPossibleCommits > 1 && repository == null) {
			LOGGER.warn("Commits present in multiple repositories but no repository specified for revision '" + revision
					+ "': " + possibleRevisions);
			return null;
		}
		// A single hit is returned without comparing its repository to the requested one.
		if (numberOfPossibleCommits == 1) {
			return possibleRevisions.extractFirstList().get(0);
		}
		for (Pair<CommitDescriptor, String> possibleRevision : possibleRevisions) {
			if (possibleRevision.getSecond().equals(repository)) {
				return possibleRevision.getFirst();
			}
		}
		LOGGER.warn("Revision " + revision + " not found for repository " + repository);
		return null;
	}

	/** Logs a warning if the given branch does not exist. */
	private void checkBranchExists(String branchName) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// The default branch is checked separately from the list of branch names.
		if (!branchName.equals(repositoryStatus.getDefaultBranchName()) && !repositoryStatus.getBranchNames()
				.contains(branchName)) {
			LOGGER.warn("Branch " + branchName + " does not exist in Melnevo.");
		}
	}

	/**
	 * Rejects the upload if its {@link CommitDescriptor#getTimestamp()} is too far back in time.
	 */
	private void rejectUploadIfTooOld(CommitDescriptor commit) throws BadRequestException, StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		RejectOldUploadsOption rejectOldUploadsOption = projectOptionRegistry
				.getOption("<p>", "upload.max-age",
						null, RejectOldUploadsOption.class, projectOptionIndex);
		// Without the option configured, uploads of any age are accepted.
		if (rejectOldUploadsOption == null) {
			return;
		}
		// Example: with 30 days configured, uploads older than now minus 2,592,000,000 ms are
		// rejected. Without a day count the bound is 0, so no non-negative timestamp is rejected.
		long lowestAllowedTimestamp = rejectOldUploadsOption.getMaxUploadDays().map(
				days -> (System.currentTimeMillis() - DateUtils.daysToMilliseconds(days))).orElse((long) 0);

		if (commit.getTimestamp() < lowestAllowedTimestamp) {
			throw new BadRequestException(
					"Rejecting upload, because it refers to a timestamp too far back in time (Max allowed days: "
							+ rejectOldUploadsOption.getMaxUploadDays().get() + "). "
							+ "The allowed value can be changed in the project options \"External Uploads\".");
		}
	}

	/**
	 * Collects all commit keys from the layering store whose timestamp is newer than the given commit.
	 */
	protected static List<byte[]> collectCommitKeysNewerThanCommit(CommitLayeringBranchingLayer branchingLayer,
			CommitDescriptor commit) throws StorageException {

		// The comparison is strict. A key with the same timestamp as the commit is not included.
		return CollectionUtils.filter(branchingLayer.getCommitKeysForBranch(commit.getBranchName()),
				key -> BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(key).getSecond() > commit
						.getTimestamp());
	}

	/**
	 * Removes the first rolled back commit key and value if they belong to the
	 * upload commit, which is replayed.
	 */
	protected static <T> void updateRollbackedEntriesForReplay(CommitDescriptor uploadCommit,
			List<byte[]> rollbackedCommitKeys, List<T> rollbackedValues) {

		// The keys and values lists must be parallel, mutable and in the same order. Both lose
		// their first element together so they stay aligned.
		if (firstCommitKeyIsUploadCommit(uploadCommit, rollbackedCommitKeys)) {
			// the first rolled back result consists of the upload we should replay, and
			// should thus be removed
			rollbackedCommitKeys.remove(0);
			rollbackedValues.remove(0);
		}
	}

	/**
	 * Checks whether the first commit for the rolled back commit keys is the same as the upload commit.
	 */
	protected static boolean firstCommitKeyIsUploadCommit(CommitDescriptor uploadCommit,
			List<byte[]> commitKeys) {

		// An empty list never matches the upload commit.
		if (commitKeys.isEmpty()) {
			return false;
		}

		Pair<String, Long> parsedFirstCommit = BranchCommitInfoBasedBranchingLayerBase
				.parseCommitKey(commitKeys.get(0));
		// Commit keys are compared as branch name plus timestamp via CommitDescriptor equality.
		return new CommitDescriptor(parsedFirstCommit.getFirst(), parsedFirstCommit.getSecond()).equals(uploadCommit);
	}

	/**
	 * Returns the proposed commit adjusted against the existing external analysis
	 * results.
	 */
	protected CommitDescriptor getCorrectedCommit(CommitDescriptor proposedCommit, boolean useCodeCommitOffset)
			throws StorageException {

		return ExternalUploadUtils.getAdjustedCommit(proposedCommit,
				openExternalResultBranchingLayer(), useCodeCommitOffset);
	}

	/** Returns the raw {@link IStore} for external analysis results. */
	protected abstract IStore openExternalResultRawStore() throws StorageException;

	/** Open the {@link CommitLayeringBranchingLayer} for external analysis results. */
	protected CommitLayeringBranchingLayer openExternalResultBranchingLayer() throws StorageException {
		// Each call wraps a freshly opened raw store from the subclass in a new layer.
		return new CommitLayeringBranchingLayer(openExternalResultRawStore());
	}
}
