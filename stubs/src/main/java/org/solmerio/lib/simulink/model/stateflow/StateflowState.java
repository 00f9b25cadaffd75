// Stand-in for the Simulink model library (model, Stateflow, UI data and utilities): a model read from the plain
// text form of .mdl files, with only the members that the Simulink services call.
package org.solmerio.lib.simulink.model.stateflow;

/** A state of a Stateflow chart; a state with states of its own is a subchart. */
public class StateflowState {

	/** The label. */
	private final String label;
	/** The chart of the inner states. */
	private final StateflowChart subViewer;

	/** Constructor. */
	public StateflowState(String label, StateflowChart subViewer) {
		this.label = label;
		this.subViewer = subViewer;
	}

	/** Returns the label. */
	public String getLabel() {
		return label;
	}

	/** Returns whether the state holds states. */
	public boolean isSubChart() {
		return !subViewer.getStates().isEmpty();
	}

	/** Returns the chart of the inner states. */
	public StateflowChart getSubViewer() {
		return subViewer;
	}
}
