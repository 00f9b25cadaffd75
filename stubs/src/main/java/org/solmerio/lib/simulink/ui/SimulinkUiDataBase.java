// Stand-in for the Simulink model library (model, Stateflow, UI data and utilities): a model read from the plain
// text form of .mdl files, with only the members that the Simulink services call.
package org.solmerio.lib.simulink.ui;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The UI data of a model element: its id. */
public abstract class SimulinkUiDataBase {

	/** The id of the element. */
	@JsonProperty("id")
	protected final String id;

	/** Constructor. */
	protected SimulinkUiDataBase(String id) {
		this.id = id;
	}
}
