// Stand-in for the Simulink model library (model, Stateflow, UI data and utilities): a model read from the plain
// text form of .mdl files, with only the members that the Simulink services call.
package org.solmerio.lib.simulink.ui;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.stateflow.StateflowChart;

/** The UI data of a Stateflow chart: the labels of its states. */
public class SimulinkChartUiData extends SimulinkUiDataBase {

	/** The labels of the states. */
	@JsonProperty("states")
	private final List<String> states;

	/** Constructor. */
	public SimulinkChartUiData(StateflowChart chart) {
		super(chart.getResolvedId());
		states = chart.getStates().stream().map(state -> state.getLabel()).collect(Collectors.toList());
	}
}
