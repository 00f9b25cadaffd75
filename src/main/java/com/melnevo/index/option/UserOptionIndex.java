package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The options of all users, stored under the user name, "/" and the option key. */
public class UserOptionIndex extends OptionIndexBase implements IGlobalIndex {
	// Everything is inherited.
}
