// Stand-in for the analysis engine's C preprocessor: expands object-like #define macros (not inside their own
// expansion), #include of files that a subclass resolves, and #ifdef/#ifndef/#else/#endif; other directives are
// dropped, #if and #elif are reported as unsupported and taken as true.
package eu.cqse.check.framework.preprocessor.c.new_c_preprocessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** Preprocesses C token streams, keeping the defines seen so far. */
public abstract class NewCPreprocessor {

	/** The defines seen so far. */
	private final Defines currentDefines = new Defines();

	/** The files being preprocessed, against include cycles. */
	private final Set<String> filesInProgress = new HashSet<>();

	/** The logger of expansions, or null. */
	private MacroExpansionStepsLogger expansionStepsLogger;

	/** Resolves the include of the file; returns its uniform path, or null if unresolved. */
	protected abstract String resolveInclude(String includingPath, String includeName);

	/** Returns the tokens of the resolved file, or null. */
	protected abstract List<IToken> getTokensOfFile(String uniformPath);

	/** Sets the logger of expansion steps. */
	public void setExpansionStepsLogger(MacroExpansionStepsLogger expansionStepsLogger) {
		this.expansionStepsLogger = expansionStepsLogger;
	}

	/** Returns the defines seen so far. */
	public Defines getCurrentDefines() {
		return currentDefines;
	}

	/** Preprocesses the tokens of the file; returns the replacements of directives, inactive code and macros. */
	public List<PreprocessorTokenReplacement> computeTopLevelReplacements(String uniformPath, List<IToken> tokens) {
		List<PreprocessorTokenReplacement> replacements = new ArrayList<>();
		filesInProgress.add(uniformPath);
		// each entry: whether the branch is active
		Deque<Boolean> conditions = new ArrayDeque<>();
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			boolean active = !conditions.contains(false);
			if (token.getText().equals("#") && (i == 0 || tokens.get(i - 1).getLineNumber() < token.getLineNumber())) {
				int end = endOfDirective(tokens, i);
				replacements.add(processDirective(uniformPath, tokens.subList(i + 1, end), conditions, active, i, end));
				i = end;
			} else if (!active) {
				replacements.add(new PreprocessorTokenReplacement(i, i + 1, List.of(), null,
						new PreprocessorUsageInformation()));
				i++;
			} else {
				if (token.getType() == ETokenType.IDENTIFIER && currentDefines.isDefined(token.getText())) {
					PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
					List<IToken> expansion = expand(token.getText(), new HashSet<>(), usage, 0);
					replacements.add(new PreprocessorTokenReplacement(i, i + 1, expansion, null, usage));
				}
				i++;
			}
		}
		filesInProgress.remove(uniformPath);
		if (!conditions.isEmpty()) {
			replacements.add(new PreprocessorTokenReplacement(tokens.size(), tokens.size(), List.of(),
					"Missing #endif in " + uniformPath, new PreprocessorUsageInformation()));
		}
		return replacements;
	}

	/** Returns the index after the directive that starts at the index (to the line end, with continuations). */
	private static int endOfDirective(List<IToken> tokens, int start) {
		int end = start + 1;
		while (end < tokens.size() && (tokens.get(end).getLineNumber() == tokens.get(start).getLineNumber()
				|| tokens.get(end - 1).getText().equals("\\"))) {
			end++;
		}
		return end;
	}

	/** Processes a directive (tokens after the #); returns the replacement that drops it. */
	private PreprocessorTokenReplacement processDirective(String uniformPath, List<IToken> directive,
			Deque<Boolean> conditions, boolean active, int start, int end) {
		PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
		String name = directive.isEmpty() ? "" : directive.get(0).getText();
		String argument = directive.size() < 2 ? null : directive.get(1).getText();
		String error = null;
		switch (name) {
		case "ifdef":
		case "ifndef":
			if (argument != null && currentDefines.isDefined(argument)) {
				usage.definitionDependencyMacros.add(currentDefines.get(argument));
			}
			conditions.push((argument != null && currentDefines.isDefined(argument)) == name.equals("ifdef"));
			break;
		case "if":
		case "elif":
			error = "Unsupported directive #" + name + " in " + uniformPath + ", taken as true";
			if (name.equals("if")) {
				conditions.push(true);
			}
			break;
		case "else":
		case "endif":
			if (conditions.isEmpty()) {
				error = "#" + name + " without #if in " + uniformPath;
			} else if (name.equals("else")) {
				conditions.push(!conditions.pop());
			} else {
				conditions.pop();
			}
			break;
		case "define":
			if (active && argument != null) {
				IToken hash = directive.get(0);
				currentDefines.add(new MacroDefinition(argument, new TextRegionLocation(uniformPath, uniformPath, -1,
						-1, hash.getLineNumber() + 1, directive.get(directive.size() - 1).getLineNumber() + 1),
						withoutContinuations(directive.subList(2, directive.size()))));
			}
			break;
		case "undef":
			if (active && argument != null) {
				currentDefines.remove(argument);
			}
			break;
		case "include":
			if (active) {
				processInclude(uniformPath, directive.subList(1, directive.size()), usage);
			}
			break;
		default:
			break;
		}
		return new PreprocessorTokenReplacement(start, end, List.of(), error, usage);
	}

	/** Resolves and preprocesses an include, recording it in the usage. */
	private void processInclude(String uniformPath, List<IToken> arguments, PreprocessorUsageInformation usage) {
		StringBuilder includeName = new StringBuilder();
		for (IToken argument : arguments) {
			includeName.append(argument.getText());
		}
		String name = includeName.toString().replaceAll("^[\"<]|[\">]$", "");
		String includedPath = resolveInclude(uniformPath, name);
		List<IToken> includedTokens = includedPath == null ? null : getTokensOfFile(includedPath);
		if (includedTokens == null) {
			usage.unresolvedIncludePaths.add(name);
			return;
		}
		usage.includedUniformPaths.add(includedPath);
		if (!filesInProgress.contains(includedPath)) {
			for (PreprocessorTokenReplacement replacement : computeTopLevelReplacements(includedPath,
					includedTokens)) {
				usage.addIncludeInfoFrom(replacement.preprocessorUsageInformation);
			}
		}
	}

	/** Returns the tokens without line continuation backslashes. */
	private static List<IToken> withoutContinuations(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>(tokens);
		result.removeIf(token -> token.getText().equals("\\"));
		return result;
	}

	/** Expands the macro; macros in the disabling context are not expanded again. */
	private List<IToken> expand(String macroName, Set<String> disabled, PreprocessorUsageInformation usage,
			int depth) {
		MacroDefinition macro = currentDefines.get(macroName);
		usage.contentDependencyMacros.add(macro);
		log(depth, "expand " + macroName + ", disabling context " + disabled + ": " + macro);
		Set<String> nestedDisabled = new HashSet<>(disabled);
		nestedDisabled.add(macroName);
		List<IToken> result = new ArrayList<>();
		for (IToken token : macro.replacement) {
			if (token.getType() == ETokenType.IDENTIFIER && currentDefines.isDefined(token.getText())) {
				if (nestedDisabled.contains(token.getText())) {
					log(depth + 1, token.getText() + "\u00b0 not expanded");
					result.add(token);
				} else {
					result.addAll(expand(token.getText(), nestedDisabled, usage, depth + 1));
				}
			} else {
				result.add(token);
			}
		}
		return result;
	}

	/** Logs a step, if a logger is set. */
	private void log(int depth, String step) {
		if (expansionStepsLogger != null) {
			expansionStepsLogger.log(depth, step);
		}
	}

	/** Adds a define from outside the code (analysis profile, compile command). */
	protected void addDefaultDefine(MacroDefinition definition) {
		currentDefines.add(definition);
	}

	/** The defines known to the preprocessor, by name. */
	public static class Defines {

		/** The defines by name. */
		private final Map<String, MacroDefinition> defines = new LinkedHashMap<>();

		/** Returns all defines. */
		public Collection<MacroDefinition> getAllDefines() {
			return defines.values();
		}

		/** Returns whether the macro is defined. */
		private boolean isDefined(String name) {
			return defines.containsKey(name);
		}

		/** Returns the define, or null. */
		private MacroDefinition get(String name) {
			return defines.get(name);
		}

		/** Adds the define, replacing one of the same name. */
		private void add(MacroDefinition definition) {
			defines.put(definition.macroName, definition);
		}

		/** Removes the define. */
		private void remove(String name) {
			defines.remove(name);
		}
	}

	/** Which macros and files a preprocessing used. */
	public static class PreprocessorUsageInformation {

		/** Macros whose being defined was tested. */
		private final Set<MacroDefinition> definitionDependencyMacros = new HashSet<>();

		/** Macros that were expanded. */
		private final Set<MacroDefinition> contentDependencyMacros = new HashSet<>();

		/** Uniform paths of included files. */
		private final Set<String> includedUniformPaths = new HashSet<>();

		/** Include names that were not resolved. */
		private final Set<String> unresolvedIncludePaths = new HashSet<>();

		/** Adds all information of the other. */
		public void addFrom(PreprocessorUsageInformation other) {
			definitionDependencyMacros.addAll(other.definitionDependencyMacros);
			contentDependencyMacros.addAll(other.contentDependencyMacros);
			addIncludeInfoFrom(other);
		}

		/** Adds the include information of the other. */
		public void addIncludeInfoFrom(PreprocessorUsageInformation other) {
			includedUniformPaths.addAll(other.includedUniformPaths);
			unresolvedIncludePaths.addAll(other.unresolvedIncludePaths);
		}

		/** Returns the macros whose being defined was tested. */
		public Set<MacroDefinition> getDefinitionDependencyMacros() {
			return definitionDependencyMacros;
		}

		/** Returns the macros that were expanded. */
		public Set<MacroDefinition> getContentDependencyMacros() {
			return contentDependencyMacros;
		}

		/** Returns the uniform paths of included files. */
		public Set<String> getIncludedUniformPaths() {
			return includedUniformPaths;
		}

		/** Returns the include names that were not resolved. */
		public Set<String> getUnresolvedIncludePaths() {
			return unresolvedIncludePaths;
		}
	}
}
