// Stand-in for the Simulink model library (model, Stateflow, UI data and utilities): a model read from the plain
// text form of .mdl files, with only the members that the Simulink services call.
package org.solmerio.lib.simulink.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** A block of a Simulink model: its name, type, parameters and sub-blocks. */
public class SimulinkBlock {

	/** The name. */
	private final String name;
	/** The block type. */
	private final String type;
	/** The parameters other than name and type. */
	private final Map<String, String> parameters = new TreeMap<>();
	/** The sub-blocks by name. */
	private final Map<String, SimulinkBlock> subBlocks = new LinkedHashMap<>();

	/** Constructor. */
	public SimulinkBlock(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the block type. */
	public String getType() {
		return type;
	}

	/** Returns the parameters. */
	public Map<String, String> getParameters() {
		return parameters;
	}

	/** Returns the sub-blocks by name. */
	public Map<String, SimulinkBlock> getSubBlocks() {
		return subBlocks;
	}

	/** Returns the sub-block whose name equals the given one with runs of whitespace made one blank, or null. */
	public SimulinkBlock getSubBlockWithWhitespaceNormalization(String subBlockName) {
		String normalized = subBlockName.replaceAll("\\s+", " ");
		for (SimulinkBlock block : subBlocks.values()) {
			if (block.getName().replaceAll("\\s+", " ").equals(normalized)) {
				return block;
			}
		}
		return null;
	}
}
