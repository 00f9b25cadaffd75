// Stand-in for the Simulink model library (model, Stateflow, UI data and utilities): a model read from the plain
// text form of .mdl files, with only the members that the Simulink services call.
package org.solmerio.lib.simulink.model;

/** A Simulink model: the root block, named like the model. */
public class SimulinkModel extends SimulinkBlock {

	/** Constructor. */
	public SimulinkModel(String name) {
		super(name, "Model");
	}
}
