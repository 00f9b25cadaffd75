// Stand-in for the analysis engine's description of a connection to an SAP NetWeaver ABAP system. The stand-in of
// the SAP system is a folder on this machine (see AbapRepositoryUtil); the description names it.
package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** An SAP connection configuration, stored as the server multi option {@link #OPTION_NAME} by configuration id. */
public class AbapSystemDescription implements IOption {

	/** The name of the server option. */
	public static final String OPTION_NAME = "sap.abap.system";

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** The location of the SAP system (for the stand-in: the folder that holds it). */
	@JsonProperty("url")
	public String url = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (StringUtils.isEmpty(url)) {
			return "The location of the SAP system is missing.";
		}
		return null;
	}

	/** Returns the configuration stored under the id, or null if there is none. */
	public static AbapSystemDescription getInstanceFromOptionIndex(String configurationId,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		return (AbapSystemDescription) ServerOptionRegistry.getInstance().getServerMultiOption(OPTION_NAME,
				configurationId, serverOptionIndex);
	}
}
