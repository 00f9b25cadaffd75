/*
 * Holds a process-wide registry of factories for code link providers and turns a stored token
 * element into styled tokens for display. createFormattedElementInfo rescans the element's text
 * with its language and maps each token's type to a display style. The pretty-printing adjuster
 * leaves locations as they are, because the text is shown unchanged.
 */
package org.solmerio.engine.service.resource;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo.TokenStyle;
import org.solmerio.engine.index.resource.ICodeLinkProvider;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Serves the content of token elements (code files). */
public class TokenElementService {

	/** Factories of the code link providers, each given the project storage system. */
	private static final List<Function<SchemaAwareStorageSystem, ICodeLinkProvider>> CODE_LINK_PROVIDER_FACTORIES =
			new CopyOnWriteArrayList<>();

	/** Registers a factory that makes a code link provider for a project storage system. */
	public static void registerCodeLinkProviderFactory(Function<SchemaAwareStorageSystem, ICodeLinkProvider> factory) {
		// Registration may run while other threads iterate the factories, since the list is a
		// CopyOnWriteArrayList. A factory registered twice is added twice.
		CODE_LINK_PROVIDER_FACTORIES.add(factory);
	}

	/** Returns the registered code link provider factories, in registration order. */
	public static List<Function<SchemaAwareStorageSystem, ICodeLinkProvider>> getCodeLinkProviderFactories() {
		// Returns a read-only view, not a copy, so factories registered later also appear in it.
		return Collections.unmodifiableList(CODE_LINK_PROVIDER_FACTORIES);
	}

	/**
	 * Returns the adjuster of locations in the element to its pretty printed version. No pretty
	 * printer is part of this program, so the pretty version is the code as it is and each line stays.
	 */
	public static LocationAdjuster getPrettyPrintingAdjuster(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, CommitResolvingStorageSystem storageSystem) {
		return new LocationAdjuster(null);
	}

	/**
	 * Returns the element's text with the style of each of its tokens, or null if there is no element. The text is
	 * shown as it is (see {@link #getPrettyPrintingAdjuster}).
	 */
	public static FormattedTokenElementInfo createFormattedElementInfo(TokenElementInfo element,
			HistoryAccessOption historyAccessOption, CommitResolvingStorageSystem storageSystem) {
		if (element == null) {
			return null;
		}
		// The formatted info starts with the path and the full text, and tokens are appended to
		// its list below in scan order.
		FormattedTokenElementInfo formatted = new FormattedTokenElementInfo(element.getUniformPath(),
				element.getText());
		// Tokens are recomputed on every call by scanning the text in the element's language, with
		// the uniform path passed along to the scanner.
		for (IToken token : ScannerUtils.getTokens(element.getText(), element.getLanguage(),
				element.getUniformPath())) {
			// The scanner's line number is increased by one for display, so 0 becomes 1.
			formatted.getTokens().add(new FormattedTokenElementInfo.StyledToken(token.getText(),
					token.getLineNumber() + 1, getStyle(token)));
		}
		return formatted;
	}

	/** Returns the display style of the token. */
	private static TokenStyle getStyle(IToken token) {
		// Both kinds of comment share one style, and numbers share another with string literals.
		// Every other token type falls back to the default style.
		switch (token.getType()) {
		case COMMENT:
		case DOCUMENTATION_COMMENT:
			return TokenStyle.COMMENT;
		case NUMBER:
		case STRING_LITERAL:
			return TokenStyle.LITERAL;
		default:
			return TokenStyle.DEFAULT;
		}
	}
}
