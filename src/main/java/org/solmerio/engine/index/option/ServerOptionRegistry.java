package org.solmerio.engine.index.option;

import com.melnevo.core.options.InstanceLabelOption;

/** The registry of the server options (category "server"). */
public class ServerOptionRegistry extends OptionRegistryBase {

	/** The single instance. */
	private static final ServerOptionRegistry INSTANCE = new ServerOptionRegistry();

	/** Constructor. */
	private ServerOptionRegistry() {
		registerOptionDescriptor(InstanceLabelOption.OPTION_NAME,
				"A label that tells this instance apart from others, e.g. 'Test'.", InstanceLabelOption.class, false,
				false);
	}

	/** Returns the single instance. */
	public static ServerOptionRegistry getInstance() {
		return INSTANCE;
	}
}
