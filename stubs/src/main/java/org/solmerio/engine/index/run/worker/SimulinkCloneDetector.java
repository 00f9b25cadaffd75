// Stand-in for the Simulink clone detection of the analysis engine: reads the plain text form of Simulink models
// (.mdl files, parsed by the model loader stand-in LazyModelLoader) and stores, for each system of a model, one clone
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

import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader.Section;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.digest.MD5Digest;

/** Writes the changed .mdl files, their model names and the clone fragments of their systems. */
public class SimulinkCloneDetector {

	/** Stores the content, model names and fragments of each .mdl file changed since the previous files. */
	public static void write(SimulinkCloneFragmentIndex index, BinaryElementIndex binaryElementIndex,
			SimulinkModelInfoIndex modelInfoIndex, Map<String, String> previousFiles, Map<String, String> files)
			throws StorageException {
		for (Map.Entry<String, String> file : files.entrySet()) {
			if (file.getKey().endsWith(".mdl") && !file.getValue().equals(previousFiles.get(file.getKey()))) {
				binaryElementIndex.setContent(file.getKey(), StringUtils.stringToBytes(file.getValue()));
				for (Section model : LazyModelLoader.parse(file.getValue()).sections) {
					modelInfoIndex.addModel(model.get("Name", null), file.getKey());
					writeSystems(index, file.getKey(), model.get("Name", null), model);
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
					Map<String, String> content = new TreeMap<>();
					block.parameters.forEach(parameter -> content.put(parameter[0], parameter[1]));
					String name = content.remove("Name");
					fragments.add(new SimulinkCloneFragment(MD5Digest.of(content.toString()),
							Collections.singletonList(name)));
					writeSystems(index, uniformPath, location + "/" + name, block);
				}
			}
			index.setFragments(SimulinkCloneFragment.buildRawKey(uniformPath, location), fragments);
		}
	}
}
