// Stand-in for the analysis engine's repository connector and analysis pipeline: reads the local Git repository that
// the project's Git connector names (JGit) and writes the commits, branches, repository log, folders, line metrics and
// clone coverage of each new commit to the project's indexes, with the files each commit changed (those the connector's
// included file names match and, if they have a language, of the analysis profile's languages) and each file's text,
// language (by file extension) and extended resource types, a parse log of unbalanced braces from the tokens of the
// scanner stand-in, the findings of the stand-in checks (FindingTracker), the types and type dependencies of its Java
// files (JavaTypeScanner), against which it assesses the architectures again, and the methods of its Java-like and
// PL/SQL files with the commit of their last change. A commit follows the uploads recorded on its branch after its
// first parent. The metric schema adds the external metrics that the project's analysis profile uses; a profile with
// the JavaScript profiler gets its source map index.
package org.solmerio.engine.index.run.worker;

import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.audit.file_summary.FileSummary;

import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;

import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex.TypeDependencies;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex.ProjectRepositoryStatus;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Indexes the commits of all branches of a project's Git repository, the default branch first. A commit belongs to
 * the first branch whose first-parent chain holds it. Each new commit of a branch writes, at the commit's time on
 * that branch, the difference of its files and folders to the branch's previous commit.
 */
public class GitRepositoryAnalyzer {

	/** The schema of the line metrics: lines of code, source lines of code, number of files. */
	private static final MetricDirectorySchema SCHEMA = new MetricDirectorySchema(List.of(
			new MetricDirectorySchemaEntry("LOC", "Lines of Code", "All lines of the files."),
			new MetricDirectorySchemaEntry("SLOC", "Source Lines of Code", "Lines with code, not blank or comment."),
			new MetricDirectorySchemaEntry("FILES", "Number of Files", "The number of files."),
			new MetricDirectorySchemaEntry("CLONE_COVERAGE", "Clone Coverage", "The share of the lines in clones.")));

	/** The connector option with the default branch. */
	private static final String DEFAULT_BRANCH_OPTION = "Default branch name";

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The project. */
	private final String projectId;

	/** The storage of the project. */
	private final CommitResolvingStorageSystem storage;

	/** The descriptors of the commits seen so far by their ids. */
	private final Map<ObjectId, CommitDescriptor> descriptors = new HashMap<>();

	/** The patterns of the connector's included file names (all files if empty), read on first use. */
	private List<Pattern> includedFiles;

	/** The languages of the project's analysis profile. */
	private Set<ELanguage> languages;

	/** Constructor. */
	public GitRepositoryAnalyzer(IndexLayer indexLayer, String projectId) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.storage = indexLayer.openProjectStorageSystem(projectId);
	}

	/** Indexes the commits of the repository that are not indexed yet. */
	public void analyze() throws StorageException {
		ConnectorConfiguration connector = findGitConnector();
		if (connector == null) {
			return;
		}
		String location = readLocation(connector);
		createProfilerIndexes();
		String defaultBranch = connector.getOptionValue(DEFAULT_BRANCH_OPTION);
		if (defaultBranch == null || defaultBranch.isEmpty()) {
			defaultBranch = "main";
		}
		try (Git git = Git.open(new File(location)); RevWalk walk = new RevWalk(git.getRepository())) {
			List<String> branches = new ArrayList<>();
			for (Ref ref : git.getRepository().getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
				branches.add(ref.getName().substring(Constants.R_HEADS.length()));
			}
			Collections.sort(branches);
			if (branches.remove(defaultBranch)) {
				branches.add(0, defaultBranch);
			}
			BranchAnalysisStateIndex stateIndex = storage.openProjectIndex(BranchAnalysisStateIndex.class, null);
			for (String branch : branches) {
				long head = analyzeBranch(git.getRepository(), walk, branch);
				stateIndex.setAnalysisState(branch, new AnalysisState(head, EAnalysisState.LIVE_ANALYSIS));
			}
			storage.openProjectIndex(ProjectAnalysisProgressIndex.class, null)
					.setAnalysisState(EAnalysisState.LIVE_ANALYSIS);
			storage.openProjectIndex(CommitDescriptorIndex.class, null).setDefaultBranchName(defaultBranch);
			HostedRepositoryStandIn.registerTriggers(indexLayer, projectId, storage);
			ProjectRepositoryChangeIndex changeIndex = storage.openProjectIndex(ProjectRepositoryChangeIndex.class,
					null);
			Set<String> allBranches = changeIndex.getRepositoryStatus().getBranchNames();
			allBranches.addAll(branches);
			changeIndex.setRepositoryStatus(new ProjectRepositoryStatus(allBranches, new TreeSet<>(branches),
					defaultBranch));
		} catch (IOException e) {
			throw new StorageException("Could not read Git repository " + location + ": " + e.getMessage(), e);
		}
	}

	/** Returns the project's Git connector, or null. */
	private ConnectorConfiguration findGitConnector() throws StorageException {
		ProjectConfiguration configuration = indexLayer.openNonHistorizedProjectIndex(MetaIndex.class, projectId)
				.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return null;
		}
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			if (ERepositoryConnector.GIT.getReadableName().equals(connector.getType())
					|| ERepositoryConnector.GITHUB.getReadableName().equals(connector.getType())) {
				return connector;
			}
		}
		return null;
	}

	/**
	 * Creates the source map index of the JavaScript profiler if the project's analysis profile uses the profiler, as
	 * the source map upload takes its absence for a profiler that is not enabled.
	 */
	private void createProfilerIndexes() throws StorageException {
		ProjectConfiguration configuration = indexLayer.openNonHistorizedProjectIndex(MetaIndex.class, projectId)
				.getValue(ProjectConfiguration.class);
		if (configuration.getEmbeddedProfile() != null
				&& configuration.getEmbeddedProfile().getTools().contains(EAnalysisTool.JAVASCRIPT_PROFILER)) {
			storage.openStoreChecked(JavaScriptSourceMappingIndex.STORE, JavaScriptSourceMappingIndex.class, storage,
					true, null);
		}
	}

	/** Returns the location of the repository from the credentials that the connector names. */
	private String readLocation(ConnectorConfiguration connector) throws StorageException {
		if (ERepositoryConnector.GITHUB.getReadableName().equals(connector.getType())) {
			return GitHubRepositoryReader.findLocation(indexLayer, connector);
		}
		String account = connector.getOptionValue("Account");
		ExternalCredentials credentials = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)
				.getExternalCredentials(account);
		if (credentials == null || credentials.uri == null) {
			throw new StorageException("External credentials not found: " + account);
		}
		String location = credentials.uri;
		if (location.startsWith("file://")) {
			location = location.substring("file://".length());
		}
		return location;
	}

	/**
	 * Indexes the new commits of the branch along the first parents of its head, oldest first; returns the timestamp
	 * of the head.
	 */
	private long analyzeBranch(Repository repository, RevWalk walk, String branch)
			throws IOException, StorageException {
		List<RevCommit> commits = new ArrayList<>();
		RevCommit commit = walk.parseCommit(repository.resolve(Constants.R_HEADS + branch));
		while (commit != null) {
			commits.add(commit);
			commit = commit.getParentCount() == 0 ? null : walk.parseCommit(commit.getParent(0));
		}
		Collections.reverse(commits);
		Map<String, String> previousFiles = new TreeMap<>();
		Map<String, String> parentFiles = new TreeMap<>();
		Map<String, TypeDependencies> previousTypes = new TreeMap<>();
		long previousTimestamp = Long.MIN_VALUE;
		RepositoryLogIndex logIndex = storage.openProjectIndex(RepositoryLogIndex.class, null);
		FindingTracker tracker = new FindingTracker();
		for (RevCommit current : commits) {
			if (descriptors.containsKey(current.getId())) {
				parentFiles = readFiles(repository, current);
				tracker.track(descriptors.get(current.getId()), parentFiles, storage, false);
				continue;
			}
			long timestamp = Math.max(current.getCommitTime() * 1000L, previousTimestamp + 1);
			previousTimestamp = timestamp;
			CommitDescriptor descriptor = new CommitDescriptor(branch, timestamp);
			descriptors.put(current.getId(), descriptor);
			Map<String, String> files = readFiles(repository, current);
			Map<String, TypeDependencies> types = JavaTypeScanner.readTypes(repository, current);
			types.keySet().retainAll(files.keySet());
			boolean isNew = logIndex.getEntry(descriptor) == null;
			tracker.track(descriptor, files, storage, isNew);
			if (isNew) {
				JavaTypeScanner.writeChanges(storage, HistoryAccessOption.readHeadWriteTimestamp(branch, timestamp),
						previousTypes, types);
				ExternalArchitectureUploadChangeRetriever.assessArchitecturesAtCommit(storage, descriptor);
				writeCommit(current, descriptor, previousFiles, parentFiles, files);
				writeMethods(repository, current, descriptor,
						current.getParentCount() == 0 ? null : descriptors.get(current.getParent(0).getId()));
				new ElementHistoryWriter(storage).write(repository, current, descriptor,
						current.getParentCount() == 0 ? null : descriptors.get(current.getParent(0).getId()));
				CommitIssueLinker.link(storage, descriptor, current.getFullMessage());
			}
			previousFiles = files;
			parentFiles = files;
			previousTypes = types;
		}
		return descriptors.get(commits.get(commits.size() - 1).getId()).getTimestamp();
	}

	/** Returns the content of each analyzed text file of the commit by uniform path. */
	Map<String, String> readFiles(Repository repository, RevCommit commit) throws IOException, StorageException {
		Map<String, String> files = new TreeMap<>();
		try (TreeWalk treeWalk = new TreeWalk(repository)) {
			treeWalk.addTree(commit.getTree());
			treeWalk.setRecursive(true);
			while (treeWalk.next()) {
				byte[] content = repository.open(treeWalk.getObjectId(0)).getBytes();
				if (!isBinary(content) && isAnalyzed(treeWalk.getPathString())) {
					files.put(treeWalk.getPathString(), new String(content, StandardCharsets.UTF_8));
				}
			}
		}
		return files;
	}

	/**
	 * Returns whether the connector's included file names match the path and, if the file has a language, the analysis
	 * profile's languages hold it.
	 */
	private boolean isAnalyzed(String path) throws StorageException {
		if (includedFiles == null) {
			includedFiles = Arrays.stream(Objects.toString(findGitConnector().getOptionValue("Included file names"), "")
					.split(",")).map(String::trim).filter(pattern -> !pattern.isEmpty())
					.map(FileSummary::antPatternToRegex).toList();
			languages = AnalysisProfileUtils.getSupportedLanguages(indexLayer.openNonHistorizedProjectIndex(
					MetaIndex.class, projectId));
		}
		ELanguage language = ELanguage.fromPath(path);
		return (includedFiles.isEmpty() || FileSummary.matchesAny(includedFiles, path))
				&& (language == null || languages.contains(language));
	}

	/** Returns whether the content holds a zero byte. */
	private static boolean isBinary(byte[] content) {
		for (byte b : content) {
			if (b == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the commit, its folders and metrics, as changed from the previous files of the branch, and its log entry
	 * with the files changed from its first parent's; the commit is in the analysis progress while this runs.
	 */
	private void writeCommit(RevCommit commit, CommitDescriptor descriptor, Map<String, String> previousFiles,
			Map<String, String> parentFiles, Map<String, String> files) throws StorageException {
		List<CommitDescriptor> parents = new ArrayList<>();
		for (RevCommit parent : commit.getParents()) {
			if (descriptors.containsKey(parent.getId())) {
				parents.add(descriptors.get(parent.getId()));
			}
		}
		ProjectAnalysisProgressIndex progressIndex = storage.openProjectIndex(ProjectAnalysisProgressIndex.class, null);
		progressIndex.setProgress(new RevisionAnalysisProgress(descriptor, 0, "Analyzing " + files.size() + " files"));
		HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(descriptor.getBranchName(),
				descriptor.getTimestamp());
		Map<String, double[]> previousMetrics = aggregate(previousFiles);
		Map<String, double[]> metrics = aggregate(files);
		Map<String, Set<String>> previousFolders = collectFolders(previousFiles.keySet());
		Map<String, Set<String>> folders = collectFolders(files.keySet());

		ContainerIndex containerIndex = storage.openProjectIndex(ContainerIndex.class, option);
		for (Map.Entry<String, Set<String>> folder : folders.entrySet()) {
			ContainerInfo container = createContainer(folder.getKey(), folders, files);
			if (!previousFolders.containsKey(folder.getKey()) || !JsonUtils.serializeToJSON(container)
					.equals(JsonUtils.serializeToJSON(createContainer(folder.getKey(), previousFolders, previousFiles)))) {
				containerIndex.setValue(container);
			}
		}
		MetricDirectoryIndex metricIndex = writeMetricSchema(indexLayer, projectId, storage, option);
		for (Map.Entry<String, double[]> entry : metrics.entrySet()) {
			if (!java.util.Arrays.equals(entry.getValue(), previousMetrics.get(entry.getKey()))) {
				metricIndex.setValue(new MetricDirectoryEntry(entry.getKey(), entry.getValue(),
						folders.containsKey(entry.getKey())));
			}
		}
		for (String path : previousMetrics.keySet()) {
			if (!metrics.containsKey(path)) {
				metricIndex.removeValue(path);
				if (previousFolders.containsKey(path)) {
					containerIndex.removeValue(path);
				}
			}
		}
		recordCommit(storage.openProjectIndex(CommitDescriptorIndex.class, null),
				new ParentedCommitDescriptor(descriptor.getBranchName(), descriptor.getTimestamp(), parents));
		writeContent(option, previousFiles, files);
		SimulinkCloneDetector.write(storage.openProjectIndex(SimulinkCloneFragmentIndex.class, option),
				storage.openProjectIndex(org.solmerio.engine.index.resource.BinaryElementIndex.class, option),
				storage.openProjectIndex(org.solmerio.engine.index.resource.SimulinkModelInfoIndex.class, option),
				previousFiles, files);
		SimulinkCoverageDeriver.writeTraces(storage, option, files);
		writeParseLog(descriptor, parentFiles, files);
		EnumSet<ECommitType> commitTypes = writeLogFileEntries(descriptor, parentFiles, files);
		storage.openProjectIndex(RepositoryLogIndex.class, null).addEntry(new RepositoryLogEntry(descriptor,
				commit.getName(), commit.getAuthorIdent().getName(), commit.getFullMessage().trim(), commitTypes));
		progressIndex.removeProgress(descriptor);
	}

	/**
	 * Writes the project's metric schema (the line metrics and the external metrics of its current analysis profile)
	 * and stores it in the metric index of the option, which is returned.
	 */
	public static MetricDirectoryIndex writeMetricSchema(IndexLayer indexLayer, String projectId,
			SchemaAwareStorageSystem storage, HistoryAccessOption option) throws StorageException {
		MetricDirectoryIndex metricIndex = storage.openProjectIndex(MetricDirectoryIndex.class, option);
		metricIndex.setSchema(GlobalMetricSchemaService.writeMetricSchema(storage, indexLayer.openAnalysisProfileIndex()
				.getValue(ProjectConfigurationUtils.getAnalysisProfileNameForProject(projectId, indexLayer)), SCHEMA,
				indexLayer.openGlobalStorageSystem()));
		return metricIndex;
	}

	/**
	 * Records the commit in the time order of its branch, into which uploads add commits: a first parent on the branch
	 * gives way to a later recorded commit of the branch before the commit, and the commit becomes the first parent of
	 * the branch's later commits whose first parent on the branch is older than it.
	 */
	public static void recordCommit(CommitDescriptorIndex commitIndex, ParentedCommitDescriptor commit)
			throws StorageException {
		Optional<ParentedCommitDescriptor> latest = commitIndex
				.getLatestCommitAtOrBefore(commit.cloneWithDecrementedTimestamp());
		if (latest.isPresent() && hasFirstParentOnBranchBefore(commit, latest.get().getTimestamp())) {
			commit = withFirstParent(commit, latest.get());
		}
		long timestamp = commit.getTimestamp();
		if (commitIndex.getLatestCommitForBranch(commit.getBranchName()).filter(head -> head.getTimestamp() > timestamp)
				.isPresent()) {
			for (ParentedCommitDescriptor later : commitIndex.getAllCommits()) {
				if (Objects.equals(later.getBranchName(), commit.getBranchName()) && later.getTimestamp() > timestamp
						&& hasFirstParentOnBranchBefore(later, timestamp)) {
					commitIndex.addCommit(withFirstParent(later, commit));
				}
			}
		}
		commitIndex.addCommit(commit);
	}

	/** Returns whether the commit's first parent is on its branch and older than the timestamp. */
	private static boolean hasFirstParentOnBranchBefore(ParentedCommitDescriptor commit, long timestamp) {
		return !commit.getParentCommits().isEmpty()
				&& Objects.equals(commit.getParentCommits().get(0).getBranchName(), commit.getBranchName())
				&& commit.getParentCommits().get(0).getTimestamp() < timestamp;
	}

	/** Returns the commit with the other first parent. */
	private static ParentedCommitDescriptor withFirstParent(ParentedCommitDescriptor commit, CommitDescriptor parent) {
		List<CommitDescriptor> parents = new ArrayList<>(commit.getParentCommits());
		parents.set(0, parent);
		return new ParentedCommitDescriptor(commit.getBranchName(), commit.getTimestamp(), parents);
	}

	/**
	 * Writes a parse log entry for each file changed since the parent whose braces or parentheses do not pair up (as
	 * far as the scanner stand-in sees them).
	 */
	private void writeParseLog(CommitDescriptor descriptor, Map<String, String> parentFiles, Map<String, String> files)
			throws StorageException {
		ParseLogIndex parseLogIndex = storage.openProjectIndex(ParseLogIndex.class, null);
		for (Map.Entry<String, String> file : files.entrySet()) {
			ELanguage language = ELanguage.fromPath(file.getKey());
			if (language == null || !language.isBraceLanguage() || file.getValue().equals(parentFiles.get(file.getKey()))) {
				continue;
			}
			Map<ETokenType, Integer> counts = new HashMap<>();
			for (IToken token : ScannerUtils.getTokens(file.getValue(), language)) {
				counts.merge(token.getType(), 1, Integer::sum);
			}
			for (ETokenType[] pair : new ETokenType[][] { { ETokenType.LBRACE, ETokenType.RBRACE },
					{ ETokenType.LPAREN, ETokenType.RPAREN } }) {
				int opening = counts.getOrDefault(pair[0], 0);
				int closing = counts.getOrDefault(pair[1], 0);
				if (opening != closing) {
					parseLogIndex.addEntry(new ParseLogEntry(descriptor, file.getKey(), "Unbalanced " + pair[0] + "/"
							+ pair[1] + ": " + opening + " opening, " + closing + " closing"));
				}
			}
		}
	}

	/** Writes the text, language, path and extended resource types of each file changed since the previous files. */
	private void writeContent(HistoryAccessOption option, Map<String, String> previousFiles, Map<String, String> files)
			throws StorageException {
		TokenElementIndex contentIndex = storage.openProjectIndex(TokenElementIndex.class, "content", option);
		PathLookupIndex pathLookupIndex = storage.openProjectIndex(PathLookupIndex.class, option);
		ExtendedResourceTypeIndex typeIndex = storage.openProjectIndex(ExtendedResourceTypeIndex.class, option);
		for (Map.Entry<String, String> file : files.entrySet()) {
			if (file.getValue().equals(previousFiles.get(file.getKey()))) {
				continue;
			}
			TokenElementInfo element = new TokenElementInfo(file.getKey(), file.getValue());
			contentIndex.setValue(element);
			pathLookupIndex.addPath(file.getKey());
			EnumSet<EExtendedResourceType> types = EnumSet.noneOf(EExtendedResourceType.class);
			if (element.getLanguage() != null) {
				types.add(EExtendedResourceType.CODE);
			}
			if (ArchitectureMetricsUtils.isArchitectureDefinitionFile(file.getKey())) {
				types.add(EExtendedResourceType.ARCHITECTURE);
			}
			typeIndex.setValue(file.getKey(), types.toArray(new EExtendedResourceType[0]));
		}
		for (String path : previousFiles.keySet()) {
			if (!files.containsKey(path)) {
				contentIndex.removeValue(path);
				pathLookupIndex.removePath(path);
				typeIndex.removeValue(path);
			}
		}
	}

	/**
	 * Writes a repository log file entry for each file that was added, changed or deleted since the previous files;
	 * returns the commit types: a code commit if code changed, an architecture change if an architecture did.
	 */
	private EnumSet<ECommitType> writeLogFileEntries(CommitDescriptor descriptor, Map<String, String> previousFiles,
			Map<String, String> files) throws StorageException {
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(storage);
		EnumSet<ECommitType> commitTypes = EnumSet.noneOf(ECommitType.class);
		Set<String> paths = new TreeSet<>(previousFiles.keySet());
		paths.addAll(files.keySet());
		for (String path : paths) {
			ERepositoryChangeType changeType = ERepositoryChangeType.EDIT;
			if (!previousFiles.containsKey(path)) {
				changeType = ERepositoryChangeType.ADD;
			} else if (!files.containsKey(path)) {
				changeType = ERepositoryChangeType.DELETE;
			} else if (previousFiles.get(path).equals(files.get(path))) {
				continue;
			}
			logFileIndex.addEntry(new RepositoryLogFileEntry(descriptor, path, changeType));
			commitTypes.add(ArchitectureMetricsUtils.isArchitectureDefinitionFile(path)
					? ECommitType.ARCHITECTURE_CHANGE : ECommitType.CODE_COMMIT);
		}
		return commitTypes;
	}

	/**
	 * Writes the methods (with the commit of their last change) of each file of the commit whose methods differ from
	 * the branch's previous commit, and the profiler mapping of the procedures of PL/SQL package bodies.
	 */
	private void writeMethods(Repository repository, RevCommit commit, CommitDescriptor descriptor,
			CommitDescriptor parent) throws IOException, StorageException {
		HistoryAccessOption writeOption = HistoryAccessOption.readHeadWriteTimestamp(descriptor.getBranchName(),
				descriptor.getTimestamp());
		MethodInfoIndex previousIndex = storage.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readHead(descriptor.getBranchName()));
		MethodInfoIndex index = storage.openProjectIndex(MethodInfoIndex.class, writeOption);
		MethodInfoIndex parentIndex = parent == null ? null : storage.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(parent.getBranchName(), parent.getTimestamp()));
		HProfMethodMappingIndex mappingIndex = storage.openProjectIndex(HProfMethodMappingIndex.class, writeOption);
		ImpactedTestsIndex impactIndex = storage.openProjectIndex(ImpactedTestsIndex.class, null);
		Set<String> previousPaths = new TreeSet<>(previousIndex.getMethodsStartingWith("").extractFirstList());
		try (TreeWalk treeWalk = new TreeWalk(repository)) {
			treeWalk.addTree(commit.getTree());
			treeWalk.setRecursive(true);
			while (treeWalk.next()) {
				String path = treeWalk.getPathString();
				boolean plsql = PlsqlProcedureFinder.handles(path);
				if (!MethodFinder.handles(path) && !plsql || !isAnalyzed(path)) {
					continue;
				}
				previousPaths.remove(path);
				String content = new String(repository.open(treeWalk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
				List<MethodInfo> methods = plsql ? PlsqlProcedureFinder.findProcedures(content)
						: MethodFinder.findMethods(content);
				setLastChanges(parentIndex == null ? List.of() : parentIndex.getMethods(path), methods, descriptor);
				List<MethodInfo> previousMethods = previousIndex.getMethods(path);
				if (JsonUtils.serializeToJSON(methods).equals(JsonUtils.serializeToJSON(previousMethods))) {
					continue;
				}
				index.setMethods(path, methods);
				impactIndex.recordMethodChanges(path, previousMethods, methods, descriptor.getTimestamp());
				String packageName = PlsqlProcedureFinder.findPackage(content);
				if (plsql && packageName != null) {
					for (MethodInfo previous : previousMethods) {
						mappingIndex.removeLocation(packageName + "/" + previous.getName());
					}
					for (MethodInfo method : methods) {
						mappingIndex.setLocation(packageName + "/" + method.getName(), new SourceLocation(path,
								new LineBasedRegion(method.getStartLine(), method.getEndLine())));
					}
				}
			}
		}
		for (String path : previousPaths) {
			impactIndex.recordMethodChanges(path, previousIndex.getMethods(path), List.of(), descriptor.getTimestamp());
			index.removeMethods(path);
		}
	}

	/**
	 * Sets the last change of each method: that of the parent commit's method of the same name and content, else the
	 * commit.
	 */
	private static void setLastChanges(List<MethodInfo> parentMethods, List<MethodInfo> methods,
			CommitDescriptor commit) {
		for (MethodInfo method : methods) {
			method.setLastChange(commit);
			for (MethodInfo parentMethod : parentMethods) {
				if (parentMethod.getName().equals(method.getName()) && parentMethod.getLastChange() != null
						&& parentMethod.getContentHash().equals(method.getContentHash())) {
					method.setLastChange(parentMethod.getLastChange());
				}
			}
		}
	}

	/**
	 * Returns the metrics of each file and of each folder (the sums of its files, but the clone coverage is that of
	 * all their lines; the root is "").
	 */
	private static Map<String, double[]> aggregate(Map<String, String> files) {
		Map<String, double[]> metrics = new TreeMap<>();
		Map<String, ArrayList<CloneInfo>> clones = SourceCodeAnalyzer.findClones(files);
		for (Map.Entry<String, String> file : files.entrySet()) {
			int[] lines = LineScanner.countLines(file.getKey(), file.getValue());
			double[] values = { lines[0], lines[1], 1, 0 };
			for (CloneInfo clone : clones.getOrDefault(file.getKey(), new ArrayList<>())) {
				values[3] += clone.getEndLine() - clone.getStartLine() + 1;
			}
			metrics.put(file.getKey(), values);
			String path = file.getKey();
			while (!path.isEmpty()) {
				path = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
				double[] sums = metrics.computeIfAbsent(path, key -> new double[values.length]);
				for (int i = 0; i < values.length; i++) {
					sums[i] += values[i];
				}
			}
		}
		metrics.values().forEach(values -> values[3] = values[0] == 0 ? 0 : values[3] / values[0]);
		return metrics;
	}

	/** Returns the direct children of each folder of the files (the root is ""). */
	private static Map<String, Set<String>> collectFolders(Set<String> files) {
		Map<String, Set<String>> folders = new TreeMap<>();
		for (String file : files) {
			String path = file;
			while (!path.isEmpty()) {
				String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
				folders.computeIfAbsent(parent, key -> new TreeSet<>()).add(path);
				path = parent;
			}
		}
		return folders;
	}

	/** Returns the folder of the project's Git repository, or null if the project has no Git connector. */
	File findRepositoryFolder() throws StorageException {
		ConnectorConfiguration connector = findGitConnector();
		return connector == null ? null : new File(readLocation(connector));
	}

	/** Returns the folder with its children: folders marked as containers, files with the hash of their text. */
	private static ContainerInfo createContainer(String folder, Map<String, Set<String>> folders,
			Map<String, String> files) {
		ContainerInfo container = new ContainerInfo(folder, folders.get(folder));
		for (String child : folders.get(folder)) {
			if (folders.containsKey(child)) {
				container.insertOrUpdateChildContainer(child, child);
			} else {
				container.insertOrUpdateChildElementWithHash(child, DigestUtils.md5Hex(files.get(child)));
			}
		}
		return container;
	}
}
