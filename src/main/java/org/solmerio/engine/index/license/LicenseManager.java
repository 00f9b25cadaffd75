/*
 * Reports why no licence is available. Each lookup clears the error list, resolves the licence
 * file against the working directory and records exactly one message, and the shared singleton
 * keeps those messages for a later getErrors call. Both methods lock the instance, so the errors
 * read always belong to one completed lookup.
 */
package org.solmerio.engine.index.license;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks for the product licence. This program holds no key to verify a licence with, so no
 * licence passes: {@link #getLicense()} is always null and {@link #getErrors()} tells why.
 */
public class LicenseManager {

	/** The name of the licence file, looked for in the working directory. */
	public static final String LICENSE_FILE_NAME = "melnevo.license";

	/** The single instance. */
	private static final LicenseManager INSTANCE = new LicenseManager();

	/** The errors of the last look for the licence. */
	private final List<String> errors = new ArrayList<>();

	/** Returns the single instance. */
	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	/** Looks for the licence and returns it, or null if there is no valid one (see {@link #getErrors()}). */
	public synchronized License getLicense() {
		// Clearing first keeps the messages of earlier lookups from piling up.
		errors.clear();
		File file = new File(LICENSE_FILE_NAME).getAbsoluteFile();
		// isFile is false both when nothing is at the path and when it names a directory.
		if (!file.isFile()) {
			errors.add("No license file found at " + file);
		} else {
			errors.add("The license in " + file + " cannot be verified: no license verification key is available");
		}
		return null;
	}

	/** Returns the errors of the last look for the licence. */
	public synchronized List<String> getErrors() {
		return new ArrayList<>(errors);
	}
}
