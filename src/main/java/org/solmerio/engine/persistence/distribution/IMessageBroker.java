package org.solmerio.engine.persistence.distribution;

/** Passes messages between the parts of the server, e.g. that a cache must be cleared. */
public interface IMessageBroker {

	/** Sends the message of the topic to all listeners of the topic. */
	void publish(String topic);

	/** Registers a listener that runs on each message of the topic. */
	void subscribe(String topic, Runnable listener);
}
