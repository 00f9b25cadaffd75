/*
 * Holds the one registry of server options, filled in its constructor, and reads server options
 * from a ServerOptionIndex under the category "server". Single options are read with the inherited
 * getOption and its default fallback; multi options are read straight from the index under
 * "name:selector" keys, with the option class taken from the registered descriptor. The
 * registrations run once, when the class is first initialized, so every option class named here
 * must be loadable then.
 */
package org.solmerio.engine.index.option;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.ldap.LdapServerOption;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.options.InstanceLabelOption;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;

import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** The registry of the server options (category "server"). */
public class ServerOptionRegistry extends OptionRegistryBase {

	/** The single instance. */
	private static final ServerOptionRegistry INSTANCE = new ServerOptionRegistry();

	/** Constructor. */
	private ServerOptionRegistry() {
		// A name registered twice makes the constructor throw and the class fail to initialize.
		// The fourth argument marks the LDAP, SAML and ABAP entries as multi options, keyed by
		// server name, provider name or configuration id; none is hidden.
		registerOptionDescriptor(InstanceLabelOption.OPTION_NAME,
				"A label that tells this instance apart from others, e.g. 'Test'.", InstanceLabelOption.class, false,
				false);
		registerOptionDescriptor(LdapServerOption.OPTION_NAME,
				"The directory servers (LDAP) that groups and users are imported from, by server name.",
				LdapServerOption.class, true, false);
		registerOptionDescriptor(SamlAuthenticationOption.OPTION_NAME,
				"The SAML 2.0 identity providers users can log in with, by name.", SamlAuthenticationOption.class,
				true, false);
		registerOptionDescriptor(BaseUrlOption.OPTION_NAME,
				"The URL under which users reach this server, e.g. behind a proxy.", BaseUrlOption.class, false, false);
		registerOptionDescriptor(LateExternalUploadScheduleOption.OPTION_NAME,
				"When external uploads that are late (older than the newest commit) are integrated.",
				LateExternalUploadScheduleOption.class, false, false);
		registerOptionDescriptor(GitHubApplicationDescription.OPTION_NAME,
				"The GitHub application users can log in with (OAuth).", GitHubApplicationDescription.class, false,
				false);
		registerOptionDescriptor(PreCommitLimitsOption.OPTION_NAME,
				"The limits of pre-commit analysis: files per upload, size of a file, time between uploads.",
				PreCommitLimitsOption.class, false, false);
		registerOptionDescriptor(AbapSystemDescription.OPTION_NAME,
				"The connections to SAP systems (ABAP), by configuration id.", AbapSystemDescription.class, true, false);
	}

	/** Returns the stored value of the (single) server option, or the default of its class. */
	public <T extends IOption> T getServerOption(String name, Class<T> optionClass, ServerOptionIndex optionIndex)
			throws StorageException {
		// For a multi option name this yields null, since no selector is passed.
		return optionClass.cast(getOption("server", name, null, optionClass, optionIndex));
	}

	/** Returns the single instance. */
	public static ServerOptionRegistry getInstance() {
		return INSTANCE;
	}

	/** Returns the stored entry of the multi option under the selector, or null. */
	public IOption getServerMultiOption(String name, String selector, ServerOptionIndex optionIndex)
			throws StorageException {
		// The name must be registered, or getOptionDescriptor returns null and this throws
		// NullPointerException; nothing falls back to a default, so a missing entry is null.
		return optionIndex.getOption(name + SELECTOR_SEPARATOR + selector, getOptionDescriptor(name).getOptionClass());
	}

	/** Returns all stored entries of the multi option, by selector. */
	public Map<String, IOption> getServerMultiOptionAll(String name, ServerOptionIndex optionIndex)
			throws StorageException {
		Class<? extends IOption> optionClass = getOptionDescriptor(name).getOptionClass();
		// The separator in the prefix keeps out other options whose name merely starts with this
		// one: with prefix "n:", key "n:corp" maps to "corp" and "nx:corp" is skipped.
		String prefix = name + SELECTOR_SEPARATOR;
		// A TreeMap returns the selectors sorted.
		Map<String, IOption> options = new TreeMap<>();
		for (String key : optionIndex.getOptionKeys()) {
			if (key.startsWith(prefix)) {
				options.put(key.substring(prefix.length()), optionIndex.getOption(key, optionClass));
			}
		}
		return options;
	}
}
