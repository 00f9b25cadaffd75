package org.solmerio.engine.index.option;

import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The server options, by option name; each is stored as the JSON of its option class. */
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {
	// Everything is inherited.
}
