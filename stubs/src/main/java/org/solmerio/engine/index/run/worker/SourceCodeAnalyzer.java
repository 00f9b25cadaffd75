// Stand-in for the analysis engine's code analyses: clone detection (identical runs of lines), copyright license
// detection (the license named in a file's header comment) and the redundant literal analysis (string literals of
// code files). It reads each indexed commit's analyzed files (see GitRepositoryAnalyzer) from the project's Git
// repository and writes the results to the project's indexes at that commit.
package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.code_clones.CloneListIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement.ECriticality;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;

import eu.cqse.check.framework.scanner.ELanguage;

/** Runs the code analyses on each indexed commit of a project, writing what changed from the commit's parent. */
public class SourceCodeAnalyzer {

	/** The number of non-blank lines that a clone has at least. */
	private static final int MIN_CLONE_LINES = 5;

	/** A string literal in double quotes. */
	private static final Pattern STRING_LITERAL = Pattern.compile("\"(?:[^\"\\\\\\n]|\\\\.)*\"");

	/** The SPDX license id. */
	private static final Pattern SPDX = Pattern.compile("SPDX-License-Identifier:\\s*(\\S+)");

	/** License names by a phrase of their text, checked in this order. */
	private static final String[][] LICENSE_PHRASES = { { "GNU Lesser General Public License", "LGPL" },
			{ "GNU Affero General Public License", "AGPL" }, { "GNU General Public License", "GPL" },
			{ "Mozilla Public License", "MPL-2.0" }, { "Eclipse Public License", "EPL" },
			{ "Apache License", "Apache-2.0" }, { "MIT License", "MIT" },
			{ "Permission is hereby granted, free of charge", "MIT" }, { "BSD", "BSD" },
			{ "Copyright", "Proprietary" } };

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The project. */
	private final String projectId;

	/** The folder of the project's Git repository, or null. */
	private final File repositoryFolder;

	/** Constructor. */
	public SourceCodeAnalyzer(IndexLayer indexLayer, String projectId, File repositoryFolder) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.repositoryFolder = repositoryFolder;
	}

	/** Analyzes all indexed commits, oldest first; an upload's commit (without revision) keeps its parent's results. */
	public void analyze() throws StorageException {
		if (repositoryFolder == null) {
			return;
		}
		CommitResolvingStorageSystem storage = indexLayer.openProjectStorageSystem(projectId);
		List<ParentedCommitDescriptor> commits = new ArrayList<>(
				storage.openProjectIndex(CommitDescriptorIndex.class, null).getAllCommits());
		commits.sort(Comparator.comparingLong(CommitDescriptor::getTimestamp));
		RepositoryLogIndex log = storage.openProjectIndex(RepositoryLogIndex.class, null);
		Map<CommitDescriptor, Results> resultsByCommit = new HashMap<>();
		GitRepositoryAnalyzer reader = new GitRepositoryAnalyzer(indexLayer, projectId);
		try (Git git = Git.open(repositoryFolder); RevWalk walk = new RevWalk(git.getRepository())) {
			for (ParentedCommitDescriptor commit : commits) {
				RepositoryLogEntry entry = log.getEntry(commit);
				if (entry == null) {
					continue;
				}
				Results previous = commit.getParentCommits().isEmpty() ? new Results(Map.of())
						: resultsByCommit.getOrDefault(commit.getParentCommits().get(0), new Results(Map.of()));
				Results results = previous;
				if (!entry.getRevision().isEmpty()) {
					RevCommit revision = walk.parseCommit(ObjectId.fromString(entry.getRevision()));
					results = new Results(reader.readFiles(git.getRepository(), revision));
					results.writeChanges(storage, previous,
							HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
				}
				resultsByCommit.put(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()), results);
			}
		} catch (IOException e) {
			throw new StorageException("Could not read Git repository " + repositoryFolder + ": " + e.getMessage(), e);
		}
	}

	/** Returns the clones of each file of the files that has clones. */
	static Map<String, ArrayList<CloneInfo>> findClones(Map<String, String> files) {
		return new Results(files).clones;
	}

	/** The results of the analyses of one commit. */
	private static class Results {

		/** The clones by file. */
		private final Map<String, ArrayList<CloneInfo>> clones = new TreeMap<>();

		/** The licenses by file. */
		private final Map<String, LicenseInfoElement> licenses = new TreeMap<>();

		/** The occurrences per file of each literal. */
		private final Map<String, CounterSet<String>> literals = new TreeMap<>();

		/** Analyzes the files. */
		private Results(Map<String, String> files) {
			detectClones(files);
			for (Map.Entry<String, String> file : files.entrySet()) {
				detectLicense(file.getKey(), file.getValue());
				if (ELanguage.fromPath(file.getKey()) != null) {
					Matcher matcher = STRING_LITERAL.matcher(file.getValue());
					while (matcher.find()) {
						literals.computeIfAbsent(matcher.group(), literal -> new CounterSet<>()).inc(file.getKey());
					}
				}
			}
		}

		/**
		 * Finds each run of {@link #MIN_CLONE_LINES} non-blank lines (compared trimmed) that occurs more than once,
		 * and joins overlapping runs of a file into one clone.
		 */
		private void detectClones(Map<String, String> files) {
			Map<String, List<int[]>> occurrences = new HashMap<>();
			List<String> paths = new ArrayList<>(files.keySet());
			Map<String, List<Integer>> lineNumbers = new HashMap<>();
			for (int fileIndex = 0; fileIndex < paths.size(); fileIndex++) {
				String[] lines = files.get(paths.get(fileIndex)).split("\r\n|\r|\n");
				List<String> normalized = new ArrayList<>();
				List<Integer> numbers = new ArrayList<>();
				for (int i = 0; i < lines.length; i++) {
					if (!lines[i].isBlank()) {
						normalized.add(lines[i].trim());
						numbers.add(i + 1);
					}
				}
				lineNumbers.put(paths.get(fileIndex), numbers);
				for (int start = 0; start + MIN_CLONE_LINES <= normalized.size(); start++) {
					String window = String.join("\n", normalized.subList(start, start + MIN_CLONE_LINES));
					occurrences.computeIfAbsent(window, key -> new ArrayList<>()).add(new int[] { fileIndex, start });
				}
			}
			Map<String, TreeMap<Integer, TreeSet<String>>> partnersByWindowStart = new TreeMap<>();
			for (List<int[]> instances : occurrences.values()) {
				if (instances.size() < 2) {
					continue;
				}
				for (int[] instance : instances) {
					TreeSet<String> partners = partnersByWindowStart.computeIfAbsent(paths.get(instance[0]),
							key -> new TreeMap<>()).computeIfAbsent(instance[1], key -> new TreeSet<>());
					instances.stream().filter(other -> other != instance)
							.forEach(other -> partners.add(paths.get(other[0])));
				}
			}
			partnersByWindowStart.forEach((path, windows) -> {
				List<Integer> numbers = lineNumbers.get(path);
				ArrayList<CloneInfo> fileClones = new ArrayList<>();
				int first = -1;
				int last = -1;
				TreeSet<String> partners = new TreeSet<>();
				for (Map.Entry<Integer, TreeSet<String>> window : windows.entrySet()) {
					if (first >= 0 && window.getKey() > last) {
						fileClones.add(new CloneInfo(path, numbers.get(first), numbers.get(last),
								new ArrayList<>(partners)));
						first = -1;
						partners = new TreeSet<>();
					}
					if (first < 0) {
						first = window.getKey();
					}
					last = window.getKey() + MIN_CLONE_LINES - 1;
					partners.addAll(window.getValue());
				}
				fileClones.add(new CloneInfo(path, numbers.get(first), numbers.get(last), new ArrayList<>(partners)));
				clones.put(path, fileClones);
			});
		}

		/** Records the license that the header comment of the file names, if any. */
		private void detectLicense(String path, String content) {
			StringBuilder header = new StringBuilder();
			for (String line : content.split("\r\n|\r|\n")) {
				String trimmed = line.trim();
				if (trimmed.startsWith("//") || trimmed.startsWith("/*") || trimmed.startsWith("*")
						|| trimmed.startsWith("#")) {
					header.append(trimmed.replaceAll("^(//+|/\\*+|\\*+/?|#+)\\s*", "").replaceAll("\\s*\\*/$", ""))
							.append('\n');
				} else if (!trimmed.isEmpty()) {
					break;
				}
			}
			String comment = header.toString().trim();
			String license = null;
			Matcher spdx = SPDX.matcher(comment);
			if (spdx.find()) {
				license = spdx.group(1);
			} else {
				for (String[] phrase : LICENSE_PHRASES) {
					if (comment.contains(phrase[0])) {
						license = phrase[1];
						break;
					}
				}
			}
			if (license == null) {
				return;
			}
			ECriticality criticality = ECriticality.LOW;
			if (license.contains("GPL") && !license.contains("LGPL")) {
				criticality = ECriticality.HIGH;
			} else if (license.matches("LGPL.*|MPL.*|EPL.*|Proprietary")) {
				criticality = ECriticality.MEDIUM;
			}
			licenses.put(path, new LicenseInfoElement(path, license, comment, criticality));
		}

		/** Writes what differs from the previous results to the indexes at the history access option. */
		private void writeChanges(CommitResolvingStorageSystem storage, Results previous, HistoryAccessOption option)
				throws StorageException {
			CloneListIndex cloneIndex = storage.openProjectIndex(CloneListIndex.class, option);
			for (String path : previous.clones.keySet()) {
				if (!clones.containsKey(path)) {
					cloneIndex.removeValue(path);
				}
			}
			for (Map.Entry<String, ArrayList<CloneInfo>> entry : clones.entrySet()) {
				cloneIndex.setValue(entry.getKey(), entry.getValue());
			}
			CopyrightLicenseIndex licenseIndex = storage.openProjectIndex(CopyrightLicenseIndex.class, option);
			for (String path : previous.licenses.keySet()) {
				if (!licenses.containsKey(path)) {
					licenseIndex.removeValue(path);
				}
			}
			for (Map.Entry<String, LicenseInfoElement> entry : licenses.entrySet()) {
				licenseIndex.setValue(entry.getKey(), entry.getValue());
			}
			RedundantLiteralIndex literalIndex = storage.openProjectIndex(RedundantLiteralIndex.class, option);
			for (String literal : previous.literals.keySet()) {
				if (!literals.containsKey(literal)) {
					literalIndex.removeValue(literal);
				}
			}
			for (Map.Entry<String, CounterSet<String>> entry : literals.entrySet()) {
				CounterSet<String> before = previous.literals.get(entry.getKey());
				if (before == null || !Objects.equals(before.toMap(), entry.getValue().toMap())) {
					literalIndex.setValue(entry.getKey(), entry.getValue());
				}
			}
		}
	}
}
