package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** An option: a settings object that is stored as JSON and edited through the option services. */
public interface IOption extends Serializable {

	/** Returns null if the option is valid, else a message that says what is wrong. */
	String validate();
}
