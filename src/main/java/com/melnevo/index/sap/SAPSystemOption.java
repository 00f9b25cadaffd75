/*
 * Holds a project option carrying one system id, which Jackson reads and writes under the
 * sapSystemId key.
 */
package com.melnevo.index.sap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;

/** The project option that names the SAP system (its system id) whose ABAP code the project analyzes. */
public class SAPSystemOption implements IOption {

	/** The name of the option. */
	public static final String OPTION_NAME = "sap.system";

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** The system id of the SAP system, empty if none is set. */
	@JsonProperty("sapSystemId")
	public String sapSystemId = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// No value is checked: every id, including the empty default, gets null back.
		return null;
	}
}
