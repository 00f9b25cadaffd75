/*
 * Delivers topic messages within one JVM by calling each subscribed listener synchronously, in
 * subscription order.
 */
package org.solmerio.engine.persistence.distribution;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A message broker for a single server process: listeners run at once in the publishing thread. */
public class LocalMessageBroker implements IMessageBroker {

	/** The listeners by topic. */
	private final Map<String, List<Runnable>> listeners = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public void publish(String topic) {
		// Publishing to a topic with no subscribers does nothing. A listener that throws stops the
		// remaining listeners, and the exception reaches the publisher.
		for (Runnable listener : listeners.getOrDefault(topic, List.of())) {
			listener.run();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void subscribe(String topic, Runnable listener) {
		// Copy-on-write lists let listeners subscribe while a publish is iterating; that publish
		// does not see them.
		listeners.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<>()).add(listener);
	}
}
