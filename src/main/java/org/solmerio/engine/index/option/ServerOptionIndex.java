package org.solmerio.engine.index.option;

import com.fasterxml.jackson.databind.JsonNode;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The server options, by option name; each is stored as the JSON of its option class. */
public class ServerOptionIndex extends ChangeTrackingValueIndexBase<JsonNode> implements IGlobalIndex {

	/** Constructor. */
	public ServerOptionIndex() {
		super(JsonNode.class);
	}

	/** Returns the option stored under the name, read as the given class, or null if none is stored. */
	public <T extends IOption> T getOption(String optionName, Class<T> optionClass) throws StorageException {
		JsonNode value = getValue(optionName);
		if (value == null) {
			return null;
		}
		try {
			return JsonUtils.deserializeFromJson(value.toString(), optionClass);
		} catch (SolmeRioException e) {
			throw new StorageException("Server option " + optionName + " is not a valid "
					+ optionClass.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Stores the option under the name. */
	public void setOption(String optionName, IOption option) throws StorageException {
		try {
			setValue(optionName, JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(option), JsonNode.class));
		} catch (SolmeRioException e) {
			throw new StorageException("Could not store server option " + optionName + ": " + e.getMessage(), e);
		}
	}
}
