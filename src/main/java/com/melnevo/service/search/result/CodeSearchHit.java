/*
 * Turns a code search hit into a result. It loads the file's text and returns null if the file is
 * gone. A hit in a path gets a link to the file, with hits marked against the path. A hit in the
 * content gets a snippet spanning from its first to its last token plus one line on each side,
 * with tokens styled, a link anchored at the first hit line and the first hit line recorded.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.List;
import java.util.regex.Matcher;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** A hit in the text or the path of a file; the result shows the lines of the hit with one line around. */
public class CodeSearchHit extends SearchHitBase {

	/** The index of the files' texts. */
	private final TokenElementIndex tokenElementIndex;

	/** Constructor. */
	public CodeSearchHit(SearchSource source, List<SearchToken> tokens, String project,
			TokenElementIndex tokenElementIndex) {
		super(source, tokens, project);
		this.tokenElementIndex = tokenElementIndex;
	}

	/** {@inheritDoc} */
	@Override
	public SearchResult createSearchResult() throws StorageException {
		String path = source.getSourceName();
		TokenElementInfo element = tokenElementIndex.getValue(path);
		if (element == null) {
			return null;
		}
		String text = element.getText();
		if (source.getSourceType() == ESearchTokenSourceType.PATH) {
			SearchResult result = new SearchResult(path, "code/" + project + "/" + path, project);
			addHits(result, path);
			return result;
		}
		// The tokens must not be empty, or getAsInt throws. Example: tokens at offset 10 with
		// length 3 and at offset 40 with length 5 give first 10 and last 45 (exclusive).
		int first = tokens.stream().mapToInt(SearchToken::getOffset).min().getAsInt();
		int last = tokens.stream().mapToInt(token -> token.getOffset() + token.getText().length()).max().getAsInt();
		// Offsets beyond the current text, as after the file shrank, drop the hit instead of
		// failing.
		if (last > text.length()) {
			return null;
		}
		int hitLine = lineOf(text, first);
		int start = first;
		// Walks back to the start of the previous line. For the text "a\nb\nHIT" with first 4, the
		// newline at 3 counts as one and the one at 1 as two, so start stops at 2 and the snippet
		// begins "b\nHIT".
		for (int lines = 0; start > 0 && lines < 2; start--) {
			if (text.charAt(start - 1) == '\n' && ++lines == 2) {
				break;
			}
		}
		int end = last;
		// Walks forward over the next line, without its newline. For "HIT\nc\nd" with last 3, the
		// second newline is at 5, so the snippet ends with "HIT\nc".
		for (int lines = 0; end < text.length() && lines < 2; end++) {
			if (text.charAt(end) == '\n' && ++lines == 2) {
				break;
			}
		}
		SearchResult result = new SearchResult(path, "code/" + project + "/" + path + "#L" + hitLine, project);
		// The snippet carries the line number of its own start and its offset in the full text.
		CodeResultInfo info = new CodeResultInfo(text.substring(start, end), lineOf(text, start), start);
		Matcher matcher = CodeSearchSynchronizer.TOKENIZATION_PATTERN.matcher(text.substring(start, end));
		while (matcher.find()) {
			// Token positions are stored as offsets in the whole file by adding start to the
			// position within the snippet.
			info.tokens.add(start + matcher.start());
			// A token starting with a digit is styled as a literal; every other token gets the
			// default style.
			info.styles.add(Character.isDigit(matcher.group().charAt(0)) ? FormattedTokenElementInfo.TokenStyle.LITERAL
					: FormattedTokenElementInfo.TokenStyle.DEFAULT);
		}
		result.addInfo(info);
		// Hits are marked against the full text, not the snippet.
		addHits(result, text);
		result.setFirstSearchHitLine(hitLine);
		return result;
	}

	/** Returns the line (from 1) of the offset in the text. */
	private static int lineOf(String text, int offset) {
		int line = 1;
		for (int i = 0; i < offset; i++) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}
}
