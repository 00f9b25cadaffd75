// Stand-in for the analysis engine's Java parser, as far as type dependencies go: a Java file defines the type named
// like the file in the package of its 'package' line, and depends on the types of its 'import' lines; a class
// declaration names the class it extends.
package org.solmerio.engine.index.run.worker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Reads the types and type dependencies of the Java files of a commit and writes their changes to the indexes. */
public class JavaTypeScanner {

	/** The package line. */
	private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

	/** An import line of a type (or, static, of a member of a type); imports on demand ('*') are left out. */
	private static final Pattern IMPORT = Pattern.compile("^\\s*import\\s+(static\\s+)?([\\w.]+)\\s*;",
			Pattern.MULTILINE);

	/** A class declaration that extends another class. */
	private static final Pattern EXTENDS = Pattern.compile("\\bclass\\s+\\w+(?:<[^{]*?>)?\\s+extends\\s+([\\w.]+)");

	/** Returns the class that the class declared in the line extends, or null if it extends none. */
	public static String readSuperclass(String declarationLine) {
		Matcher matcher = EXTENDS.matcher(declarationLine);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/** Returns the type and the type dependencies of each Java file of the commit by uniform path. */
	public static Map<String, TypeDependencies> readTypes(Repository repository, RevCommit commit)
			throws IOException {
		Map<String, TypeDependencies> types = new TreeMap<>();
		try (TreeWalk treeWalk = new TreeWalk(repository)) {
			treeWalk.addTree(commit.getTree());
			treeWalk.setRecursive(true);
			treeWalk.setFilter(PathSuffixFilter.create(".java"));
			while (treeWalk.next()) {
				String content = new String(repository.open(treeWalk.getObjectId(0)).getBytes(),
						StandardCharsets.UTF_8);
				Matcher packageMatcher = PACKAGE.matcher(content);
				String fileName = treeWalk.getNameString();
				String type = fileName.substring(0, fileName.length() - ".java".length());
				if (packageMatcher.find()) {
					type = packageMatcher.group(1) + "." + type;
				}
				List<String> dependencies = new ArrayList<>();
				dependencies.add(type);
				Matcher importMatcher = IMPORT.matcher(content);
				while (importMatcher.find()) {
					String imported = importMatcher.group(2);
					if (importMatcher.group(1) != null) {
						imported = imported.substring(0, imported.lastIndexOf('.'));
					}
					dependencies.add(imported);
				}
				// the first entry is the type itself, the others are its dependencies
				types.put(treeWalk.getPathString(), new TypeDependencies(treeWalk.getPathString(), dependencies));
			}
		}
		return types;
	}

	/** Writes the types and type dependencies that changed from the previous to the current files. */
	public static void writeChanges(CommitResolvingStorageSystem storage, HistoryAccessOption option,
			Map<String, TypeDependencies> previous, Map<String, TypeDependencies> current) throws StorageException {
		TypeIndex typeIndex = storage.openProjectIndex(TypeIndex.class, option);
		TypeDependencyIndex dependencyIndex = storage.openProjectIndex(TypeDependencyIndex.class, option);
		for (Map.Entry<String, TypeDependencies> entry : previous.entrySet()) {
			if (!current.containsKey(entry.getKey())) {
				typeIndex.removeTypes(entry.getKey());
				dependencyIndex.removeDependencies(entry.getValue().getDependencies().get(0));
			}
		}
		for (Map.Entry<String, TypeDependencies> entry : current.entrySet()) {
			TypeDependencies old = previous.get(entry.getKey());
			if (old != null && Objects.equals(old.getDependencies(), entry.getValue().getDependencies())) {
				continue;
			}
			List<String> typeAndDependencies = entry.getValue().getDependencies();
			typeIndex.setTypes(entry.getKey(), List.of(typeAndDependencies.get(0)));
			dependencyIndex.setDependencies(typeAndDependencies.get(0), new TypeDependencies(entry.getKey(),
					typeAndDependencies.subList(1, typeAndDependencies.size())));
		}
	}
}
