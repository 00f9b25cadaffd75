package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Options by option key (the option name, with ":" and the selector for an entry of a multi option). Each is stored
 * with its class, so that it reads back as what was written.
 */
public abstract class OptionIndexBase extends ChangeTrackingValueIndexBase<IOption> {

	/** Constructor. */
	protected OptionIndexBase() {
		super(IOption.class);
	}

	/** Returns the key under which the option key is stored; the same by default. */
	protected String toStorageKey(String optionKey) {
		return optionKey;
	}

	/** Returns the option stored under the option key, read as the given class, or null if none is stored. */
	public <T extends IOption> T getOption(String optionKey, Class<T> optionClass) throws StorageException {
		IOption option = getValue(toStorageKey(optionKey));
		if (option == null) {
			return null;
		}
		if (!optionClass.isInstance(option)) {
			throw new StorageException("Option " + optionKey + " is not a " + optionClass.getSimpleName() + ".");
		}
		return optionClass.cast(option);
	}

	/** Stores the option under the option key. */
	public void setOption(String optionKey, IOption option) throws StorageException {
		setValue(toStorageKey(optionKey), option);
	}

	/** Removes the option stored under the option key. */
	public void removeOption(String optionKey) throws StorageException {
		removeValues(Collections.singletonList(toStorageKey(optionKey)));
	}

	/** Returns the option keys of the stored options. */
	public List<String> getOptionKeys() throws StorageException {
		List<String> optionKeys = new ArrayList<>();
		String prefix = toStorageKey("");
		for (String key : getAllKeys()) {
			if (key.startsWith(prefix)) {
				optionKeys.add(key.substring(prefix.length()));
			}
		}
		return optionKeys;
	}

	/** Stores the options under their storage keys. */
	public void setValues(PairList<String, IOption> values) throws StorageException {
		for (int i = 0; i < values.size(); i++) {
			setValue(values.getFirst(i), values.getSecond(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, IOption value) throws StorageException {
		try {
			super.setValue(key, new StoredOption(value.getClass().getName(),
					JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(value), JsonNode.class)));
		} catch (SolmeRioException e) {
			throw new StorageException("Could not store option " + key + ": " + e.getMessage(), e);
		}
	}

	/** Reads a {@link StoredOption} as the option it holds. */
	@Override
	protected <T> T deserializeValue(byte[] value, Class<T> type) throws StorageException {
		StoredOption stored = super.deserializeValue(value, StoredOption.class);
		try {
			return type.cast(JsonUtils.deserializeFromJson(stored.value.toString(), Class.forName(stored.optionClass)));
		} catch (SolmeRioException | ClassNotFoundException e) {
			throw new StorageException("Could not read option of " + getIndexName() + ": " + e.getMessage(), e);
		}
	}

	/** An option as stored: its class name and its JSON. */
	private static class StoredOption implements IOption {

		/** {@link java.io.Serializable} UID */
		private static final long serialVersionUID = 1L;

		/** The class name. */
		@JsonProperty("optionClass")
		private final String optionClass;

		/** The JSON. */
		@JsonProperty("value")
		private final JsonNode value;

		/** Constructor. */
		@JsonCreator
		public StoredOption(@JsonProperty("optionClass") String optionClass, @JsonProperty("value") JsonNode value) {
			this.optionClass = optionClass;
			this.value = value;
		}

		/** {@inheritDoc} */
		@Override
		public String validate() {
			return null;
		}
	}
}
