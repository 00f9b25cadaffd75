// Stand-in for the Simulink model library (model, Stateflow, UI data and utilities): a model read from the plain
// text form of .mdl files, with only the members that the Simulink services call.
package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/** A block holding a Stateflow chart. */
public class StateflowBlock extends SimulinkBlock {

	/** The chart. */
	private final StateflowChart chart;

	/** Constructor. */
	public StateflowBlock(String name, StateflowChart chart) {
		super(name, "Stateflow");
		this.chart = chart;
	}

	/** Returns the chart. */
	public StateflowChart getChart() {
		return chart;
	}
}
