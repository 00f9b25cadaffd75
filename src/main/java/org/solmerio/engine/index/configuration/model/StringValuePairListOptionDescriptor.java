/*
 * Parses a list option of 'a -> b' entries into an ordered list of string pairs, and rejects the
 * whole value at the first entry that has no separator.
 */
package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The format of connector options that hold a list of string pairs, e.g. the language mapping
 * "**.inc -> CPP, **.jsx -> JAVASCRIPT": entries separated by commas or line breaks, each two values separated by
 * {@link #PAIR_SEPARATOR}.
 */
public class StringValuePairListOptionDescriptor {

	/** The separator of the two values of an entry. */
	public static final String PAIR_SEPARATOR = "->";

	/** Parses the option value; throws if an entry is not a pair. */
	public static PairList<String, String> parseFromString(String value) throws ProjectConfigurationException {
		PairList<String, String> pairs = new PairList<>();
		// Runs of commas, carriage returns and line feeds split the value, and blank pieces are
		// skipped, so the empty string gives an empty list.
		for (String entry : value.split("[,\\r\\n]+")) {
			if (entry.isBlank()) {
				continue;
			}
			int separator = entry.indexOf(PAIR_SEPARATOR);
			if (separator < 0) {
				throw new ProjectConfigurationException("The entry '" + entry.trim() + "' is not of the form 'a "
						+ PAIR_SEPARATOR + " b'.");
			}
			// Only the first separator splits an entry, and both sides are trimmed: ' a -> b -> c
			// ' gives ('a', 'b -> c'), and '-> x' gives ('', 'x').
			pairs.add(entry.substring(0, separator).trim(), entry.substring(separator + PAIR_SEPARATOR.length()).trim());
		}
		return pairs;
	}
}
