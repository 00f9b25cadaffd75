/*
 * Builds a plain-text report of how the project's C/C++ preprocessor expands a code snippet as if
 * it sat at a chosen line of a stored file. The endpoint loads the file's token element, from
 * either the basic index or the synchronizer's content index, and builds one index-aware
 * preprocessor. It first runs that preprocessor over the file's head lines to collect defines and
 * includes. The same preprocessor, now holding those defines and given a step logger, then expands
 * the snippet. Private helpers turn the input, replacements, merged usage information, known
 * macros and step log into text sections that are joined in that order.
 */
package com.melnevo.service.resource;

import eu.cqse.check.framework.preprocessor.c.new_c_preprocessor.MacroDefinition;
import eu.cqse.check.framework.preprocessor.c.new_c_preprocessor.MacroExpansionStepsLogger;
import eu.cqse.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessingUtils;
import eu.cqse.check.framework.preprocessor.c.new_c_preprocessor.NewCPreprocessor.PreprocessorUsageInformation;
import eu.cqse.check.framework.preprocessor.c.new_c_preprocessor.PreprocessorTokenReplacement;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.NewIndexAwareCPreprocessor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** This service gives debugging information on the preprocessor for a given file. */
@ServiceType(value = EServiceType.DEBUG)
@Path("api/projects/{project}/debug/preprocessor/debug-preprocessor-expansion")
public class PreprocessorExpansionDebugService extends ApiBase {

	/**
	 * Parameter name of resource containing the short name of the file for which we will execute a preprocessor debug.
	 */
	public static final String CONTEXT_FILE_PARAMETER = "contextFile";

	/**
	 * Parameter name for context line until to which the specified file is scanned for #defines to retrieve the macros
	 * that are used to preprocess the macro expansion call (which is treated as a one-liner with the current context
	 * line assumed).
	 */
	public static final String CONTEXT_LINE_PARAMETER = "contextLine";

	/** Whether to show all macros at the given context (from code and analysis profile). */
	public static final String SHOW_DEFINED_MACROS_PARAMETER = "showDefinedMacros";

	/** Whether to use the code included in the synchronizer output. */
	public static final String USE_SYNCHRONIZER_OUTPUT_PARAMETER = "useSynchronizerOutput";

	/** Parameter name for code. */
	public static final String CODE_PARAMETER = "code";

	/**
	 * Text to display in overview for all macros defined in the analysis profile rather than in the file.
	 */
	private static final String LOCATION_FOR_DEFAULT_DEFINES = "default define (analysis profile)";

	/**
	 * Text for explanation of the expansion.
	 */
	private static final String EXPANSION_STEPS_EXPLANATION = "The following steps explain how the macro call is expanded.\n"
			+ "Each macro expansion is executed in several steps, sometimes requiring to expand nested macro calls (we will show this with indentation in the log).\n"
			+ "When starting a macro expansion, we show the current disabling context (list of macro names that will not be expanded). If one of these macro names appears in the expansion (and would be expanded), it is not expanded and the token is marked with a no_expand flag. All no_expand tokens are marked with a \u00b0 in the log.";

	/** Executes the debugging for the given file */
	@GET
	@Produces(value = MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Preprocessor Expansion Debugging", tags = { "Debugging" }, description = "Returns debugging information on a preprocessing operation. This uses our own C/C++ preprocessor and only works for languages using this preprocessor. The service first preprocesses all contents of a given file up to a given line (in particular #include and #define directives). Then it preprocesses a given code snippet using all defines gathered during the file preprocessing. The intermediate steps of the preprocessor during this second expansion are returned including information about included/unresolved files and defined/used macros.")
	@Parameter
	public String process(
			@QueryParam(value = "t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = false) UnresolvedCommitDescriptor commit,
			@QueryParam(value = CODE_PARAMETER) @Parameter(description = "The code that will be expanded. If no code is given (default setting) expands the actual source code starting in the given line and ending with the first line ending that is not a line continuation.", required = false) @DefaultValue("") String code,
			@QueryParam(value = CONTEXT_FILE_PARAMETER) @Parameter(description = "We simulate that the given code is in this file.", required = true) String filename,
			@QueryParam(value = CONTEXT_LINE_PARAMETER) @Parameter(description = "We simulate that the given code is in this line of the given file. Defaults to first line.", required = false) @DefaultValue("1") int endline,
			@QueryParam(value = SHOW_DEFINED_MACROS_PARAMETER) @Parameter(description = "Whether to display all macros defined at the given line in the given file. Defaults to false since this is a lot of information.", required = false) @DefaultValue("false") boolean showDefinedMacros,
			@QueryParam(value = USE_SYNCHRONIZER_OUTPUT_PARAMETER) @Parameter(description = "Whether to use the output from the content synchronizer, that already does preprocessing and parsing. Defaults to false since we might also want to prevent potential bugs from that stage.", required = false) @DefaultValue("false") boolean useSynchronizerOutput)
			throws ServiceException, StorageException {

		// Runs before any index is opened, so a caller without read access learns nothing, not
		// even whether the file exists.
		getPermissions().checkReadCurrentProject();

		// The basic index is opened in every case: it supplies the element when synchronizer
		// output is not wanted, and its full key set feeds the include lookup below.
		BasicTokenElementIndex basicTokenElementIndex = getProjectStorageSystem().openProjectIndex(
				BasicTokenElementIndex.class, determineHistoryOption(commit));
		BasicTokenElementInfo tokenElement;
		// Stays null on the synchronizer path, so no override definitions are passed; otherwise it
		// becomes a mutable one-element list holding the meta-index and compile-command defines.
		List<TokenElementDetailBase> overrideDetails = null;

		// The branches differ only in where the element comes from and whether extra definitions
		// are passed; both look up the cleaned path and fail with a not-found error if it is
		// absent.
		if (useSynchronizerOutput) {
			TokenElementIndex tokenElementIndex = getProjectStorageSystem()
					.openProjectIndex(TokenElementIndex.class, "content", determineHistoryOption(commit));
			tokenElement = loadElement(filename, tokenElementIndex);
		} else {
			// create element only
			tokenElement = loadElement(filename, basicTokenElementIndex);

			// load macro definitions only if we are not in the synchronizer
			overrideDetails = new ArrayList<>(Collections.singletonList(loadMacroDefinitions(tokenElement, commit)));
		}

		// The lookup is built from every key of the basic index, which are the uniform paths of
		// the stored elements.
		FileIncludeLookup includeLookup = new FileIncludeLookup(basicTokenElementIndex.getAllKeys());
		NewIndexAwareCPreprocessor preprocessor = new NewIndexAwareCPreprocessor(tokenElement,
				includeLookup, overrideDetails, null, new HashSet<>(), new HashMap<>(),
				basicTokenElementIndex, true, true);
		// Must run before the snippet is expanded: this pass consumes the first endline lines of
		// the file and leaves their defines in the preprocessor, which the later expansion relies
		// on.
		PreprocessorUsageInformation usageInfoFromFileContent = loadDefinesIn(preprocessor, tokenElement,
				endline);

		// An empty code parameter, the default, means the snippet is read from the file itself,
		// starting right after the lines the define pass consumed.
		if (code.isEmpty()) {
			code = determinePreprocessorCodeInLine(endline, tokenElement);
		}

		// prepend newlines so that the tokens approximately get the line number of the context line
		List<IToken> queryCode = ScannerUtils.getTokens(StringUtils.repeat("\n", endline - 1) + code,
				tokenElement.getLanguage(), tokenElement.getUniformPath());
		// The logger is attached only after the define pass, so the log covers just the snippet
		// expansion and not the whole file head.
		StringWriter stringWriter = new StringWriter();
		preprocessor.setExpansionStepsLogger(new MacroExpansionStepsLogger(stringWriter));
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeTopLevelReplacements(
				tokenElement.getUniformPath(), queryCode);
		// Read only after the expansion returns, since the writer collects the log while the
		// preprocessor runs.
		String expansionLog = stringWriter.toString();

		// The input echo comes first, then expansion, usage tables, errors, known macros and the
		// step log; the history option is determined again from the same commit.
		return generateInputRepresentation(tokenElement.getUniformPath(), endline,
				determineHistoryOption(commit), queryCode)
				+ generateOutputRepresentation(showDefinedMacros, preprocessor, usageInfoFromFileContent, queryCode,
				replacements, expansionLog);
	}

	/**
	 * Loads defines into a macro details view
	 */
	private DefinitionsDetail loadMacroDefinitions(BasicTokenElementInfo tokenElement, UnresolvedCommitDescriptor commit) throws StorageException {
		// When the meta index holds no definitions, an empty detail is used so that
		// compile-command defines can still be added.
		DefinitionsDetail macroDefinitions = openProjectIndex(MetaIndex.class, null).getValue(DefinitionsDetail.class);

		if (macroDefinitions == null) {
			macroDefinitions = new DefinitionsDetail();
		}

		// add defines from compile command
		CompilationCommand compilationCommand = openProjectIndex(CompileCommandIndex.class, determineHistoryOption(commit))
				.getCommands(Collections.singletonList(tokenElement.getUniformPath()))
				.get(0);
		// getCommands is asked for exactly one path, so index 0 is that file's command; when it is
		// null or has no definitions, the meta-index defines are returned unchanged.
		if (compilationCommand != null && compilationCommand.getDefinitions() != null) {
			compilationCommand.getDefinitions().getDefinitions().forEach(macroDefinitions::addDefinition);
		}
		// Compile-command defines are added after the meta-index ones into the same detail.
		return macroDefinitions;
	}

	private static String determinePreprocessorCodeInLine(int endline, BasicTokenElementInfo tokenElement) {
		// if no code is provided in request, we determine the code from the source file
		List<String> lines = StringUtils.splitLinesAsList(tokenElement.getText());
		StringBuilder code = new StringBuilder();
		for (int i = endline; i < lines.size(); i++) {
			code.append(lines.get(i));
			code.append("\n");
			// The check follows the append, so the first line without a trailing backslash is
			// still included before the loop stops.
			if (!lines.get(i).endsWith("\\")) {
				break;
			}
		}
		return code.toString();
	}

	/**
	 * Generate the output representation of the response
	 */
	private static String generateOutputRepresentation(boolean showDefinedMacros,
	                                                   NewIndexAwareCPreprocessor preprocessor,
	                                                   PreprocessorUsageInformation usageInfoFromFileContent,
	                                                   List<IToken> queryCode,
	                                                   List<PreprocessorTokenReplacement> replacements,
	                                                   String expansionLog) {
		// The expansion and usage tables are built separately but placed first; the error list and
		// macro table are appended after them.
		String representation = generateBasicRepresentation(queryCode, replacements,
				usageInfoFromFileContent);

		StringBuilder builder = new StringBuilder();
		builder.append(generateErrorRepresentation(replacements));

		builder.append("\nall known macros: \n");
		// Listing every current define can be large, so it is opt-in; the set is read from the
		// preprocessor after both passes have run.
		if (showDefinedMacros) {
			// Copied into a HashSet because the table helper takes a Set; the helper sorts it
			// before printing.
			appendMacrosTable(new HashSet<>(preprocessor.getCurrentDefines().getAllDefines()), builder);
		} else {
			builder.append("-- omitted -- use url parameter &showDefinedMacros=true to show them");
		}

		representation += builder.toString();

		representation += "\n\n" + EXPANSION_STEPS_EXPLANATION + "\n\nExpansion steps:\n" + expansionLog;

		return representation;
	}

	/**
	 * Generates a representation of all errors encountered during preprocessing.
	 */
	private static String generateErrorRepresentation(List<PreprocessorTokenReplacement> replacements) {
		StringBuilder errors = new StringBuilder();

		// Any replacement may carry an error message; the non-null ones are listed one per line in
		// replacement order.
		for (PreprocessorTokenReplacement replacement : replacements) {
			if (replacement.errorMessage != null) {
				errors.append(replacement.errorMessage).append("\n");
			}
		}

		// With no messages a fixed sentence is returned, so this section never appears empty.
		if (errors.length() == 0) {
			return "\nNo errors encountered during preprocessing of the given code\n";
		} else {
			return "\nErrors encountered during preprocessing of the given code:\n" + errors.toString() + "\n";
		}
	}

	/**
	 * Generates a representation of the input.
	 */
	private static String generateInputRepresentation(String uniformPath, int endline, HistoryAccessOption determineHistoryOption, List<IToken> code) {
		String representation = "";
		representation += "Input ------------------------\n";
		representation += "uniform path: " + uniformPath + "\n";
		representation += "contextLine: " + endline + "\n";
		representation += "commit: " + determineHistoryOption.toString() + "\n";
		// Tokens are joined with single spaces, so the echo shows what the scanner produced rather
		// than the original spacing.
		String codeText = TokenStreamTextUtils.concatTokenTexts(code, " ");
		representation += "code: " + codeText + "\n";
		// A leading quote means the snippet was scanned starting with a string token, which the
		// message links to URL encoding.
		if (codeText.startsWith("\"")) {
			representation += "\tAttention: your code starts with an \", and is scanned as a string. Maybe an URL encoding error?";
		}
		return representation;
	}

	/**
	 * Generates a representation (not including defines) extracted from the given usageInformation.
	 */
	private static String generateBasicRepresentation(List<IToken> code,
	                                                  List<PreprocessorTokenReplacement> replacements,
	                                                  PreprocessorUsageInformation usageInfoFromFileContent) {
		StringBuilder sb = new StringBuilder();
		sb.append("\nOutput ------------------------\n");
		// The replacements are applied to the snippet tokens to show the fully expanded text.
		sb.append("expansion: "
				+ TokenStreamTextUtils
				.concatTokenTexts(NewCPreprocessingUtils.applyReplacements(replacements, code), " ")
				+ "\n");

		PreprocessorUsageInformation preprocessorUsage = new PreprocessorUsageInformation();
		// Only include data is taken from the define pass, so the macro tables list macros used by
		// the snippet, while the included and unresolved file lists cover both passes.
		preprocessorUsage.addIncludeInfoFrom(usageInfoFromFileContent);
		for (PreprocessorTokenReplacement replacement : replacements) {
			preprocessorUsage.addFrom(replacement.preprocessorUsageInformation);
		}

		sb.append("\nused macros (isDefined): \n");
		appendMacrosTable(preprocessorUsage.getDefinitionDependencyMacros(), sb);
		sb.append("\nused macros (content): \n");
		appendMacrosTable(preprocessorUsage.getContentDependencyMacros(), sb);
		sb.append("\nincluded files: \n");
		// Paths are sorted so the lists come out in a stable order.
		for (String include : CollectionUtils.sort(preprocessorUsage.getIncludedUniformPaths())) {
			sb.append("\t" + include + "\n");
		}
		sb.append("\nunresolved includes: \n");
		for (String include : CollectionUtils.sort(preprocessorUsage.getUnresolvedIncludePaths())) {
			sb.append("\t" + include + "\n");
		}
		return sb.toString();
	}

	/** Appends a formatted set of macros to the given result representation builder */
	private static void appendMacrosTable(Set<MacroDefinition> macros, StringBuilder sb) {
		// Width of the name column; an empty set gives 0 and no rows are written. Example: names A
		// and FOO_BAR give width 7, so A is padded by six spaces.
		int maxNameLength = macros.stream()
				.map(macro -> macro.macroName.length())
				.max(Integer::compareTo)
				.orElse(0);
		// The location column is at least as wide as the default-define label, because rows
		// without a declaration location print that label.
		int maxLocationLength = Math.max(LOCATION_FOR_DEFAULT_DEFINES.length(), macros.stream()
				.map(macro -> macro.macroDeclarationLocation)
				.filter(Objects::nonNull)
				.map(location -> location.toLocationString().length())
				.max(Integer::compareTo)
				.orElse(0));

		// nullsFirst places macros without a location, the default defines, at the top; located
		// macros are ordered by uniform path, then by raw start line.
		Comparator<TextRegionLocation> locationComparator = Comparator.nullsFirst(
				Comparator.comparing(TextRegionLocation::getUniformPath)
						.thenComparing(TextRegionLocation::getRawStartLine));

		for (MacroDefinition macro : CollectionUtils.sort(macros, Comparator.comparing(
				macro -> macro.macroDeclarationLocation, locationComparator))) {
			// A null location marks a define not declared in code, which gets the fixed label
			// instead.
			if (macro.macroDeclarationLocation == null) {
				sb.append(fillWithSpaces(LOCATION_FOR_DEFAULT_DEFINES, maxLocationLength) + "  ");

			} else {
				sb.append(
						fillWithSpaces(macro.macroDeclarationLocation.toString(), maxLocationLength)
								+ "  ");
			}
			// After the padded location and name, the macro's own string form is appended, with
			// two spaces between columns.
			sb.append(fillWithSpaces(macro.macroName, maxNameLength)
					+ "  " + macro.toString() + "\n");
		}
	}

	/**
	 * Fill the given <em>string</em> with spaces at the end to match the given <em>length</em>.
	 */
	private static String fillWithSpaces(String string, int length) {
		// The padding is computed by getFillerSpaces from the string and the target length.
		return string + NewCPreprocessingUtils.getFillerSpaces(string, length);
	}

	/**
	 * Load all defines for file until the given line (1-based section start) is reached.
	 */
	private static PreprocessorUsageInformation loadDefinesIn(NewIndexAwareCPreprocessor preprocessor,
	                                                          BasicTokenElementInfo basicTokenElementInfo, int endline) {
		// Only the first endline lines are scanned, and they go through the same preprocessor
		// instance that later expands the snippet, so the defines met here remain in its state.
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeTopLevelReplacements(
				basicTokenElementInfo.getUniformPath(),
				ScannerUtils.getTokens(StringUtils.retainHeadLines(basicTokenElementInfo.getText(), endline),
						basicTokenElementInfo.getLanguage(), basicTokenElementInfo.getUniformPath()));

		PreprocessorUsageInformation preprocessorUsage = new PreprocessorUsageInformation();
		// The usage information of every top-level replacement is merged into one object; the
		// caller keeps only its include part.
		for (PreprocessorTokenReplacement replacement : replacements) {
			preprocessorUsage.addFrom(replacement.preprocessorUsageInformation);
		}
		return preprocessorUsage;
	}

	/** Load an element for a given uniform path; throws a {@link ServiceNotFoundException} if no element is found */
	private static <T extends BasicTokenElementInfo> T loadElement(String uniformPath, ValueIndexBase<T> index)
			throws StorageException, ServiceNotFoundException {
		// The path is cleaned before the lookup, and the cleaned form is what appears in the error
		// message.
		uniformPath = UniformPathUtils.cleanPath(uniformPath);
		T element = index.getValue(uniformPath);
		// A missing element ends the request with a not-found error instead of returning null to
		// the caller.
		if (element == null) {
			throw new ServiceNotFoundException("No element of name " + uniformPath + " found!");
		}

		return element;
	}
}
