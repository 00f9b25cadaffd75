/*
 * Adapts NewCPreprocessor to project storage through two overridden hooks. resolveInclude maps an
 * include to a uniform path via FileIncludeLookup. getTokensOfFile scans that file's text from
 * BasicTokenElementIndex and caches the tokens in a map the caller supplies. The constructor seeds
 * default defines from definition details and from the compile command. Sharing one includeCache
 * across instances means each included file is scanned only once.
 */
package org.solmerio.engine.index.resource;

import eu.cqse.check.framework.preprocessor.c.new_c_preprocessor.MacroDefinition;
import eu.cqse.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;

/** The C preprocessor that resolves includes among the files of a project's content index. */
public class NewIndexAwareCPreprocessor extends NewCPreprocessor {

	/** Finds included files. */
	private final FileIncludeLookup includeLookup;

	/** Include names that are not followed. */
	private final Set<String> ignoredIncludes;

	/** Tokens of included files, by uniform path. */
	private final Map<String, List<IToken>> includeCache;

	/** The elements of the project. */
	private final BasicTokenElementIndex elementIndex;

	/** Whether includes are followed at all. */
	private final boolean resolveIncludes;

	/** Constructor; the definitions of the details and of the compile command (each may be null) become defines. */
	public NewIndexAwareCPreprocessor(BasicTokenElementInfo element, FileIncludeLookup includeLookup,
			List<TokenElementDetailBase> overrideDetails, CompilationCommand compilationCommand,
			Set<String> ignoredIncludes, Map<String, List<IToken>> includeCache, BasicTokenElementIndex elementIndex,
			boolean resolveIncludes, boolean useDefaultDefines) {
		this.includeLookup = includeLookup;
		this.ignoredIncludes = ignoredIncludes;
		this.includeCache = includeCache;
		this.elementIndex = elementIndex;
		this.resolveIncludes = resolveIncludes;
		// All fields are set before this early return, so includes still resolve when
		// useDefaultDefines is false. Only the defines are skipped, from the details and the
		// command alike.
		if (!useDefaultDefines) {
			return;
		}
		if (overrideDetails != null) {
			overrideDetails.stream().filter(DefinitionsDetail.class::isInstance)
					.forEach(detail -> addDefines((DefinitionsDetail) detail, element));
		}
		// The definitions of the details are added before those of the compile command. What a
		// second define of the same name does is decided by addDefaultDefine.
		if (compilationCommand != null && compilationCommand.getDefinitions() != null) {
			addDefines(compilationCommand.getDefinitions(), element);
		}
	}

	/** Adds the definitions ("NAME" defines 1, "NAME=VALUE") as default defines. */
	private void addDefines(DefinitionsDetail definitions, BasicTokenElementInfo element) {
		for (String definition : definitions.getDefinitions()) {
			// The limit 2 splits at the first '=' only: "A=B=C" gives name "A" and value "B=C",
			// and "FOO" gives value "1". The name is stripped but the value is not, and the value
			// is scanned in the element's language.
			String[] parts = definition.split("=", 2);
			String value = parts.length > 1 ? parts[1] : "1";
			addDefaultDefine(new MacroDefinition(parts[0].strip(), null,
					ScannerUtils.getTokens(value, element.getLanguage(), element.getUniformPath())));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String resolveInclude(String includingPath, String includeName) {
		// The ignore set is matched against the include name exactly as written, before any
		// lookup. Returning null tells the preprocessor not to follow the include.
		if (!resolveIncludes || ignoredIncludes.contains(includeName)) {
			return null;
		}
		return includeLookup.resolve(includingPath, includeName);
	}

	/** {@inheritDoc} */
	@Override
	protected List<IToken> getTokensOfFile(String uniformPath) {
		if (!includeCache.containsKey(uniformPath)) {
			try {
				BasicTokenElementInfo element = elementIndex.getValue(uniformPath);
				// A path without an element is not cached, so every later request for it reads the
				// index again.
				if (element == null) {
					return null;
				}
				includeCache.put(uniformPath,
						ScannerUtils.getTokens(element.getText(), element.getLanguage(), uniformPath));
			} catch (StorageException e) {
				// The overridden method declares no checked exception, so the storage failure is
				// rethrown unchecked with the path in its message.
				throw new IllegalStateException("Could not read " + uniformPath, e);
			}
		}
		return includeCache.get(uniformPath);
	}
}
