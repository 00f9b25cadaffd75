// Stand-in for the Simulink model library (model, Stateflow, UI data and utilities): a model read from the plain
// text form of .mdl files, with only the members that the Simulink services call.
package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.List;

/** A Stateflow chart: its id and its states. */
public class StateflowChart {

	/** The id (qualified name). */
	private final String resolvedId;
	/** The states. */
	private final List<StateflowState> states = new ArrayList<>();

	/** Constructor. */
	public StateflowChart(String resolvedId) {
		this.resolvedId = resolvedId;
	}

	/** Returns the id. */
	public String getResolvedId() {
		return resolvedId;
	}

	/** Returns the states. */
	public List<StateflowState> getStates() {
		return states;
	}

	/** Returns the state with the label, or null. */
	public StateflowState getStateByLabel(String label) {
		return states.stream().filter(state -> state.getLabel().equals(label)).findFirst().orElse(null);
	}
}
