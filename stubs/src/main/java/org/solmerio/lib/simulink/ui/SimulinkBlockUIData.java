// Stand-in for the Simulink model library (model, Stateflow, UI data and utilities): a model read from the plain
// text form of .mdl files, with only the members that the Simulink services call.
package org.solmerio.lib.simulink.ui;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/**
 * The UI data of a block: name, type, parameters and its sub-blocks; a sub-block linked to a library ("SourceBlock")
 * that is not opaque gets the path of the model that holds the library block.
 */
public class SimulinkBlockUIData extends SimulinkUiDataBase {

	/** Resolves the model that holds a referenced block. */
	public interface IModelResolver {

		/** Returns the uniform path of the model of the given name that contains the block, or null. */
		String resolveModelPath(String modelName, String containedBlock);
	}

	/** The block type. */
	@JsonProperty("type")
	private final String type;
	/** The parameters. */
	@JsonProperty("parameters")
	private final Map<String, String> parameters;
	/** The sub-blocks. */
	@JsonProperty("children")
	private final List<SimulinkBlockUIData> children = new ArrayList<>();
	/** The path of the model of the referenced library block, if resolved. */
	@JsonProperty("referencedModelPath")
	private String referencedModelPath;

	/** Constructor. */
	public SimulinkBlockUIData(SimulinkBlock block, IModelResolver resolver, Predicate<String> isOpaqueLibrary) {
		this(block, block.getName(), resolver, isOpaqueLibrary, true);
	}

	/** Creates the data of the block with the id, with its sub-blocks if asked. */
	private SimulinkBlockUIData(SimulinkBlock block, String id, IModelResolver resolver,
			Predicate<String> isOpaqueLibrary, boolean withChildren) {
		super(id);
		type = block.getType();
		parameters = block.getParameters();
		String sourceBlock = parameters.get("SourceBlock");
		if (sourceBlock != null && !isOpaqueLibrary.test(sourceBlock.split("/")[0])) {
			referencedModelPath = resolver.resolveModelPath(sourceBlock.split("/")[0], sourceBlock);
		}
		if (withChildren) {
			for (SimulinkBlock child : block.getSubBlocks().values()) {
				children.add(new SimulinkBlockUIData(child, child.getName(), resolver, isOpaqueLibrary, false));
			}
		}
	}
}
