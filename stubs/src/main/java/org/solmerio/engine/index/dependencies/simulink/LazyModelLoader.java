// Stand-in for the engine's loader of Simulink models: parses the plain text form of a .mdl file kept in the binary
// element index (nested "Kind {" sections with "Key Value" lines: Model, System, Block, and Chart/State for
// Stateflow blocks) into the model stand-in.
package org.solmerio.engine.index.dependencies.simulink;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/** Loads Simulink models from the binary element index. */
public class LazyModelLoader {

	/** The index holding the model files. */
	private final BinaryElementIndex binaryElementIndex;

	/** A parsed section: its kind, name, parameters and sections. */
	public static class Section {
		/** The kind, e.g. "Block" or "System". */
		public final String kind;
		/** The parameters in order, unquoted. */
		public final List<String[]> parameters = new ArrayList<>();
		/** The nested sections. */
		public final List<Section> sections = new ArrayList<>();

		/** Constructor. */
		private Section(String kind) {
			this.kind = kind;
		}

		/** Returns the value of the parameter, or the default. */
		public String get(String key, String defaultValue) {
			return parameters.stream().filter(p -> p[0].equals(key)).map(p -> p[1]).findFirst().orElse(defaultValue);
		}
	}

	/** Constructor. */
	public LazyModelLoader(BinaryElementIndex binaryElementIndex) {
		this.binaryElementIndex = binaryElementIndex;
	}

	/** Returns the model of the .mdl file at the uniform path, if there is one. */
	public Optional<SimulinkModel> getModelByUniformPath(String uniformPath) throws StorageException {
		byte[] content = binaryElementIndex.getContent(uniformPath);
		if (content == null || !uniformPath.endsWith(".mdl")) {
			return Optional.empty();
		}
		Section root = parse(StringUtils.bytesToString(content));
		for (Section section : root.sections) {
			if (section.kind.equals("Model")) {
				SimulinkModel model = new SimulinkModel(section.get("Name", uniformPath));
				addBlocks(model, section, model.getName());
				return Optional.of(model);
			}
		}
		return Optional.empty();
	}

	/** Adds the blocks of the systems in the section to the parent block. */
	private static void addBlocks(SimulinkBlock parent, Section section, String id) {
		for (Section system : section.sections) {
			if (!system.kind.equals("System")) {
				continue;
			}
			for (Section blockSection : system.sections) {
				if (!blockSection.kind.equals("Block")) {
					continue;
				}
				String name = blockSection.get("Name", "");
				String type = blockSection.get("BlockType", "");
				SimulinkBlock block;
				if (type.equals("Stateflow")) {
					block = new StateflowBlock(name, createChart(blockSection, id + "/" + name));
				} else {
					block = new SimulinkBlock(name, type);
				}
				blockSection.parameters.stream().filter(p -> !p[0].equals("Name") && !p[0].equals("BlockType"))
						.forEach(p -> block.getParameters().put(p[0], p[1]));
				parent.getSubBlocks().put(name, block);
				addBlocks(block, blockSection, id + "/" + name);
			}
		}
	}

	/** Creates the chart of the "State" sections in the section. */
	private static StateflowChart createChart(Section section, String id) {
		StateflowChart chart = new StateflowChart(id);
		for (Section state : section.sections) {
			if (state.kind.equals("State")) {
				String label = state.get("Label", "");
				chart.getStates().add(new StateflowState(label, createChart(state, id + "/" + label)));
			}
		}
		return chart;
	}

	/** Parses the text into a root section holding the file's top sections. */
	public static Section parse(String text) {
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
				current.parameters.add(new String[] { line.substring(0, space),
						line.substring(space + 1).trim().replaceAll("^\"|\"$", "") });
			}
		}
		return open.get(0);
	}
}
