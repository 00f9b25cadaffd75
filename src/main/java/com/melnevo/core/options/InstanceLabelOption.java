/*
 * Holds a free-text label for this server as an option, read through a static helper that never
 * returns null. A missing option or a null label gives the empty string, unlike the base URL
 * option, which turns empty into null.
 */
package com.melnevo.core.options;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** The server option that holds the label of this instance, e.g. to tell a test instance from production. */
public class InstanceLabelOption implements IOption {

	/** The name under which the option is stored. */
	public static final String OPTION_NAME = "instance.label";

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** The label of the instance. */
	@OptionFieldDescription(description = "A label that tells this instance apart from others, e.g. 'Test'.")
	public String label = "";

	/** Any label is valid. */
	@Override
	public String validate() {
		return null;
	}

	/** Returns the label of the instance, or "" if none is set. */
	public static String getLabel(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		InstanceLabelOption option = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null)
				.getOption(OPTION_NAME, InstanceLabelOption.class);
		// An absent option and a null field both fall back to "", so callers can use the result,
		// e.g. in string concatenation, without checking for null.
		if (option == null || option.label == null) {
			return "";
		}
		return option.label;
	}
}
