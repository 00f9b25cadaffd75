// Stand-in for the analysis engine's derivation of the test coverage of Simulink model elements: it takes the links
// of the registered code link providers (the trace comments of generated code, e.g. '<S1>/Gain'), resolves them
// through the system hierarchy that generated code lists in comments ("'<S1>' : 'ctrl/Sub'", read from the files of
// the same folder) and the model names of the project, counts the code lines after a trace comment up to the next
// comment as traced to each element that the comment names, and derives the elements' coverage from the uploaded
// line coverage of all partitions.
package org.solmerio.engine.index.run.worker;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.resource.CodeLink;
import org.solmerio.engine.index.resource.ICodeLinkProvider;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Writes the derived test coverage of the Simulink model elements that code is traced to. */
public class SimulinkCoverageDeriver {

	/** A system of the hierarchy listed in generated code: group 1 is its reference, group 2 its path. */
	private static final Pattern HIERARCHY_ENTRY = Pattern.compile("'(<(?:Root|S\\d+)>)'\\s*:\\s*'([^'\\r\\n]+)'");

	/**
	 * Writes, at the option's commit, the coverage of each model element that the code of the files is traced to,
	 * and removes the elements that are no longer traced to.
	 */
	public static void writeTraces(SchemaAwareStorageSystem storage, HistoryAccessOption option,
			Map<String, String> files) throws StorageException {
		if (!storage.hasIndex(SimulinkModelInfoIndex.class)) {
			return;
		}
		Map<String, Map<String, String>> hierarchies = new HashMap<>();
		for (Map.Entry<String, String> file : files.entrySet()) {
			Matcher matcher = HIERARCHY_ENTRY.matcher(file.getValue());
			while (matcher.find()) {
				hierarchies.computeIfAbsent(getFolder(file.getKey()), folder -> new HashMap<>()).put(matcher.group(1),
						matcher.group(2));
			}
		}
		SimulinkModelInfoIndex modelIndex = storage.openProjectIndex(SimulinkModelInfoIndex.class, option);
		Map<String, DerivedTestCoverageInfo> infos = new TreeMap<>();
		for (Map.Entry<String, String> file : files.entrySet()) {
			Map<String, String> hierarchy = hierarchies.getOrDefault(getFolder(file.getKey()), Map.of());
			for (Map.Entry<String, Set<Integer>> trace : readTraces(storage, file.getKey(), file.getValue()).entrySet()) {
				String element = resolveElement(modelIndex, hierarchy, trace.getKey());
				if (element == null) {
					continue;
				}
				DerivedTestCoverageInfo info = infos.computeIfAbsent(element,
						key -> new DerivedTestCoverageInfo(option.getWriteTimestamp(), null));
				trace.getValue().forEach(line -> info.addTracedLine(file.getKey(), line));
			}
		}
		DerivedTestCoverageIndex index = storage.openProjectIndex(DerivedTestCoverageIndex.class, option);
		List<String> untraced = index.getAllKeys();
		untraced.removeAll(infos.keySet());
		if (!untraced.isEmpty()) {
			index.removeValues(untraced);
		}
		for (Map.Entry<String, DerivedTestCoverageInfo> info : infos.entrySet()) {
			deriveAndWrite(storage, option, info.getKey(), info.getValue());
		}
	}

	/** Derives, at the commit, the coverage of the model elements that code of the file is traced to. */
	public static void deriveCoverage(SchemaAwareStorageSystem storage, CommitDescriptor commit, String uniformPath)
			throws StorageException {
		HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		PairList<String, DerivedTestCoverageInfo> entries = storage.openProjectIndex(DerivedTestCoverageIndex.class,
				option).getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			DerivedTestCoverageInfo info = entries.getSecond(i);
			if (info.getSourceUniformPathAsStream().anyMatch(uniformPath::equals)) {
				info.setTimestamp(commit.getTimestamp());
				deriveAndWrite(storage, option, entries.getFirst(i), info);
			}
		}
	}

	/**
	 * Derives the coverage of the element's traced lines from the line coverage of all partitions on the option's
	 * branch, and writes it unless only its time differs from the stored one.
	 */
	private static void deriveAndWrite(SchemaAwareStorageSystem storage, HistoryAccessOption option, String element,
			DerivedTestCoverageInfo info) throws StorageException {
		List<String> partitions = storage.openProjectIndex(ExternalAnalysisPartitionIndex.class, null)
				.getCoveragePartitions();
		LineCoverageIndex lineCoverageIndex = storage.openProjectIndex(LineCoverageIndex.class, option);
		for (String uniformPath : info.getSourceUniformPathAsStream().collect(Collectors.toList())) {
			List<LineCoverageInfo> coverageInfos = new ArrayList<>();
			for (String partition : partitions) {
				coverageInfos.addAll(lineCoverageIndex.getCoverageInfos(partition, List.of(uniformPath)));
			}
			info.deriveCoverage(uniformPath, coverageInfos);
		}
		DerivedTestCoverageIndex index = storage.openProjectIndex(DerivedTestCoverageIndex.class, option);
		DerivedTestCoverageInfo stored = index.getValue(element);
		long timestamp = info.getTimestamp();
		if (stored != null) {
			info.setTimestamp(stored.getTimestamp());
			if (JsonUtils.serializeToJSON(stored).equals(JsonUtils.serializeToJSON(info))) {
				return;
			}
		}
		info.setTimestamp(timestamp);
		index.setValue(element, info);
	}

	/**
	 * Returns the lines (1-based) of the file traced to each link target: the lines of the code tokens (closing
	 * braces aside) after the comment that holds the link, up to the next comment. Links in hierarchy lists are left
	 * out.
	 */
	private static Map<String, Set<Integer>> readTraces(SchemaAwareStorageSystem storage, String uniformPath,
			String content) throws StorageException {
		Map<Integer, List<String>> targetsByLine = new HashMap<>();
		for (Function<SchemaAwareStorageSystem, ICodeLinkProvider> factory : TokenElementService
				.getCodeLinkProviderFactories()) {
			for (CodeLink link : factory.apply(storage).getCodeLinks(uniformPath, content)) {
				int lineStart = content.lastIndexOf('\n', link.getStartOffset() - 1) + 1;
				int lineEnd = content.indexOf('\n', link.getEndOffset());
				if (!HIERARCHY_ENTRY.matcher(content.substring(lineStart, lineEnd < 0 ? content.length() : lineEnd))
						.find()) {
					targetsByLine.computeIfAbsent(countLines(content.substring(0, link.getStartOffset())),
							line -> new ArrayList<>()).add(link.getTarget());
				}
			}
		}
		Map<String, Set<Integer>> traces = new TreeMap<>();
		if (targetsByLine.isEmpty()) {
			return traces;
		}
		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.fromPath(uniformPath), uniformPath);
		for (int i = 0; i < tokens.size(); i++) {
			if (!isComment(tokens.get(i))) {
				continue;
			}
			List<String> targets = new ArrayList<>();
			int firstLine = tokens.get(i).getLineNumber();
			for (int line = firstLine; line <= firstLine + countLines(tokens.get(i).getText()); line++) {
				targets.addAll(targetsByLine.getOrDefault(line, List.of()));
			}
			for (int j = i + 1; !targets.isEmpty() && j < tokens.size() && !isComment(tokens.get(j)); j++) {
				if (tokens.get(j).getType() != ETokenType.RBRACE) {
					for (String target : targets) {
						traces.computeIfAbsent(target, key -> new TreeSet<>()).add(tokens.get(j).getLineNumber() + 1);
					}
				}
			}
		}
		return traces;
	}

	/**
	 * Returns the uniform path of the model element of the trace target ("&lt;S1&gt;/Gain" or "&lt;Root&gt;"): the
	 * path of the model named first in the element's qualified name, followed by that name; null if the hierarchy
	 * lacks the system or no model has the name.
	 */
	private static String resolveElement(SimulinkModelInfoIndex modelIndex, Map<String, String> hierarchy,
			String target) throws StorageException {
		int slash = target.indexOf('/');
		String system = hierarchy.get(slash < 0 ? target : target.substring(0, slash));
		if (system == null) {
			return null;
		}
		String qualifiedName = slash < 0 ? system : system + target.substring(slash);
		List<String> models = modelIndex.getUniformPathsForBlockId(qualifiedName);
		if (models.isEmpty()) {
			return null;
		}
		return models.get(0) + "/" + qualifiedName;
	}

	/** Returns whether the token is a comment. */
	private static boolean isComment(IToken token) {
		return token.getType() == ETokenType.COMMENT || token.getType() == ETokenType.DOCUMENTATION_COMMENT;
	}

	/** Returns the number of line breaks in the text. */
	private static int countLines(String text) {
		return (int) text.chars().filter(c -> c == '\n').count();
	}

	/** Returns the folder of the path, with its trailing slash; "" for the root. */
	private static String getFolder(String uniformPath) {
		return uniformPath.substring(0, uniformPath.lastIndexOf('/') + 1);
	}
}
