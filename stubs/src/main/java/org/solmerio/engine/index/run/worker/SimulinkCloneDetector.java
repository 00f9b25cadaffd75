// Stand-in for the Simulink clone detection of the analysis engine: reads the plain text form of Simulink models
// (.mdl files: nested "Name {" sections with "Key Value" lines) and stores, for each system of a model, one clone
// fragment per block, hashed over its block type and parameters other than its name; it keeps the model files and
// their model names for the model loader stand-in (LazyModelLoader).
package org.solmerio.engine.index.run.worker;

import com.melnevo.index.simulink.clones.SimulinkCloneFragment;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.digest.MD5Digest;

/** Writes the changed .mdl files, their model names and the clone fragments of their systems. */
public class SimulinkCloneDetector {

	/** A section of a model file: its kind, its parameters and its sections. */
	private static class Section {
		/** The kind, e.g. "Block" or "System". */
		private final String kind;
		/** The parameters, unquoted. */
		private final Map<String, String> parameters = new TreeMap<>();
		/** The nested sections. */
		private final List<Section> sections = new ArrayList<>();

		/** Constructor. */
		private Section(String kind) {
			this.kind = kind;
		}
	}

	/** Stores the content, model names and fragments of each .mdl file changed since the previous files. */
	public static void write(SimulinkCloneFragmentIndex index, BinaryElementIndex binaryElementIndex,
			SimulinkModelInfoIndex modelInfoIndex, Map<String, String> previousFiles, Map<String, String> files)
			throws StorageException {
		for (Map.Entry<String, String> file : files.entrySet()) {
			if (file.getKey().endsWith(".mdl") && !file.getValue().equals(previousFiles.get(file.getKey()))) {
				binaryElementIndex.setContent(file.getKey(), StringUtils.stringToBytes(file.getValue()));
				for (Section model : parse(file.getValue()).sections) {
					modelInfoIndex.addModel(model.parameters.get("Name"), file.getKey());
					writeSystems(index, file.getKey(), model.parameters.get("Name"), model);
				}
			}
		}
	}

	/** Writes the fragments of the systems in the section, at the location, and of their subsystems. */
	private static void writeSystems(SimulinkCloneFragmentIndex index, String uniformPath, String location,
			Section section) throws StorageException {
		for (Section system : section.sections) {
			if (!system.kind.equals("System")) {
				continue;
			}
			List<SimulinkCloneFragment> fragments = new ArrayList<>();
			for (Section block : system.sections) {
				if (block.kind.equals("Block")) {
					Map<String, String> content = new TreeMap<>(block.parameters);
					String name = content.remove("Name");
					fragments.add(new SimulinkCloneFragment(MD5Digest.of(content.toString()),
							Collections.singletonList(name)));
					writeSystems(index, uniformPath, location + "/" + name, block);
				}
			}
			index.setFragments(SimulinkCloneFragment.buildRawKey(uniformPath, location), fragments);
		}
	}

	/** Parses the text into a root section holding the file's top sections. */
	private static Section parse(String text) {
		List<Section> open = new ArrayList<>();
		open.add(new Section(""));
		for (String rawLine : text.split("\n")) {
			String line = rawLine.trim();
			Section current = open.get(open.size() - 1);
			if (line.endsWith("{")) {
				Section section = new Section(line.substring(0, line.length() - 1).trim());
				current.sections.add(section);
				open.add(section);
			} else if (line.equals("}") && open.size() > 1) {
				open.remove(open.size() - 1);
			} else if (line.contains(" ")) {
				int space = line.indexOf(' ');
				current.parameters.put(line.substring(0, space), line.substring(space + 1).trim().replaceAll("^\"|\"$", ""));
			}
		}
		return open.get(0);
	}
}
