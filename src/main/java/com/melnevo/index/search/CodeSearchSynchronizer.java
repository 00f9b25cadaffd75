/*
 * Rebuilds a project's search index from scratch. It reads every file at the head of the default
 * branch, every entry of the repository log and every issue, then splits their paths, texts,
 * commit messages and issue subjects into words. All occurrences are gathered in one map keyed by
 * lower-case word. Only after every source has been read is the map handed to the search index,
 * which replaces its whole content with it.
 */
package com.melnevo.index.search;

import com.melnevo.index.issues.IssueIndex;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.text.identifier.EStopWords;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Brings a project's {@link InvertedCodeSearchIndex} up to date with the files at the head of its default branch,
 * their paths, the messages of its commits and the subjects of its issues.
 */
public class CodeSearchSynchronizer {

	/** The words of a text: runs of letters, digits and underscores. Queries are split the same way. */
	public static final Pattern TOKENIZATION_PATTERN = Pattern.compile("[\\p{L}\\p{N}_]+");

	/** The weight of a word in a file's text. */
	private static final byte CODE_WEIGHT = 1;

	/** The weight of a word in a commit message or an issue subject. */
	private static final byte TEXT_WEIGHT = 2;

	/** The weight of a word in a file's path. */
	private static final byte PATH_WEIGHT = 3;

	/** Rebuilds the search index of the project whose storage system is given. */
	public static void synchronize(SchemaAwareStorageSystem storage) throws StorageException {
		// A sorted map keyed by the lower-case word, so "Main" and "main" share one list of
		// occurrences while each token keeps its own spelling.
		Map<String, List<SearchToken>> tokens = new TreeMap<>();
		String branch = storage.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
		TokenElementIndex contentIndex = storage.openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readHead(branch));
		// An empty prefix takes in every path of the content index.
		for (String path : contentIndex.getKeysStartingWith("")) {
			TokenElementInfo element = contentIndex.getValue(path);
			// A path is split like any other text: "src/Main.java" gives "src" at offset 0, "Main"
			// at 4 and "java" at 9, unless one of them is a stop word.
			addTokens(tokens, path, ESearchTokenSourceType.PATH, path, PATH_WEIGHT);
			addTokens(tokens, element.getText(), ESearchTokenSourceType.CODE, path, CODE_WEIGHT);
		}
		RepositoryLogIndex logIndex = storage.openProjectIndex(RepositoryLogIndex.class, null);
		// The end of the range is one past the newest timestamp, which takes in the newest entry
		// when the range excludes its end.
		for (RepositoryLogEntry entry : logIndex.getEntries(logIndex.getOldestTimestamp(),
				logIndex.getNewestTimestamp() + 1)) {
			// A commit occurrence is named by the JSON form of its commit descriptor; an issue
			// occurrence is named by its index key.
			addTokens(tokens, entry.getMessage(), ESearchTokenSourceType.COMMIT, entry.getCommit().toJson(),
					TEXT_WEIGHT);
		}
		for (Pair<String, MelnevoIssue> issue : storage.openProjectIndex(IssueIndex.class, null).getAllEntries()) {
			addTokens(tokens, issue.getSecond().getSubject(), ESearchTokenSourceType.ISSUE, issue.getFirst(),
					TEXT_WEIGHT);
		}
		storage.openProjectIndex(InvertedCodeSearchIndex.class, null).replaceAll(tokens);
	}

	/** Adds the words of the text that are no stop words, by their lower-case form. */
	private static void addTokens(Map<String, List<SearchToken>> tokens, String text,
			ESearchTokenSourceType sourceType, String sourceName, byte weight) {
		// A null text, such as a missing message or subject, adds no tokens.
		if (text == null) {
			return;
		}
		Matcher matcher = TOKENIZATION_PATTERN.matcher(text);
		while (matcher.find()) {
			String word = matcher.group();
			// The stop-word check sees the word in its original case, while the map key is its
			// lower-case form.
			if (!EStopWords.isAnyStopWord(word)) {
				// The offset is the start of the match within this text, counted in chars.
				tokens.computeIfAbsent(word.toLowerCase(), key -> new ArrayList<>())
						.add(new SearchToken(word, sourceType, sourceName, matcher.start(), weight));
			}
		}
	}
}
