package org.solmerio.engine.index.configuration.model;

/** A constant naming one connector of a kind (see {@link EConnectorType}). */
public interface IConnectorEnum<E extends Enum<E> & IConnectorEnum<E>> {

	/** Returns the name of the connector that users see, which is also its type in a connector configuration. */
	String getReadableName();
}
