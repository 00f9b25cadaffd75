/*
 * Stores one server-wide URL setting as a named option that can check itself and be read back
 * through a static helper. The value is looked up by OPTION_NAME in the server option index of the
 * global storage system. An unset or empty value reads as null, so callers need only a null check.
 */
package com.melnevo.core.options;

import java.net.MalformedURLException;
import java.net.URL;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** The server option that holds the URL under which users reach this server, e.g. behind a proxy. */
public class BaseUrlOption implements IOption {

	/** The name under which the option is stored. */
	public static final String OPTION_NAME = "baseurl";

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** The base URL, or "" if none is set. */
	@OptionFieldDescription(description = "The URL under which users reach this server, e.g. https://melnevo.example.com/.")
	public String url = "";

	/** An empty or well-formed URL is valid. */
	@Override
	public String validate() {
		// Empty is accepted so the option can be left unset; null is tested too, because the
		// public field can be assigned null.
		if (url == null || url.isEmpty()) {
			return null;
		}
		try {
			// The object is only built to parse the text: the constructor throws for text it
			// cannot parse, e.g. one without a scheme, and that exception's message becomes the
			// returned reason.
			new URL(url);
			return null;
		} catch (MalformedURLException e) {
			return "Invalid base URL: " + e.getMessage();
		}
	}

	/** Returns the base URL, or null if none is set. */
	public static String getBaseUrl(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		BaseUrlOption option = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null)
				.getOption(OPTION_NAME, BaseUrlOption.class);
		// An absent option, a null field and an empty string all give null, so the empty default
		// never reaches callers.
		if (option == null || option.url == null || option.url.isEmpty()) {
			return null;
		}
		return option.url;
	}
}
