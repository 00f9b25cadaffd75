/*
 * Keeps a random UUID string as a server option that identifies this instance; it is made on first
 * read and stored, so later reads return the same value.
 */
package com.melnevo.core.options;

import java.util.UUID;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** The server option that holds the id of this instance, made once at random. */
public class InstanceIdOption implements IOption {

	/** The name under which the option is stored. */
	public static final String OPTION_NAME = "instance.id";

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** The id of the instance. */
	public String id;

	/** Any id is valid. */
	@Override
	public String validate() {
		return null;
	}

	/** Returns the id of the instance, making and storing one if there is none yet. */
	public static synchronized String getId(ServerOptionIndex optionIndex) throws StorageException {
		// The method is synchronized on the class, so two threads in this process that ask at once
		// cannot each make and store a different id.
		InstanceIdOption option = optionIndex.getOption(OPTION_NAME, InstanceIdOption.class);
		// A stored option whose id is null is treated like a missing one and replaced with a new
		// id.
		if (option == null || option.id == null) {
			option = new InstanceIdOption();
			option.id = UUID.randomUUID().toString();
			optionIndex.setOption(OPTION_NAME, option);
		}
		return option.id;
	}
}
