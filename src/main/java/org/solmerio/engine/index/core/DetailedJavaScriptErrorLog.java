/*
 * Turns the set of events logged for one browser error into a single error-level log entry. Its
 * message is the earliest event's message, and its details list every event.
 */
package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;

/** A JavaScript error that a browser reported, with the events logged for it. */
public class DetailedJavaScriptErrorLog extends DetailedLogEntryBase {

	/** The events, oldest first. */
	private List<LoggingEventTransport> events = new ArrayList<>();

	/** Constructor for deserialization. */
	private DetailedJavaScriptErrorLog() {
		super();
	}

	/** Constructor: the message is that of the first event, the details list all events. */
	public DetailedJavaScriptErrorLog(long timestamp, Set<LoggingEventTransport> events) {
		// The set has no order, so the events are sorted by timestamp first. Events with equal
		// timestamps keep the set's iteration order.
		this(timestamp, events.stream().sorted(Comparator.comparingLong(LoggingEventTransport::getTimestamp))
				.collect(Collectors.toList()));
	}

	/** Constructor with the events ordered. */
	private DetailedJavaScriptErrorLog(long timestamp, List<LoggingEventTransport> events) {
		// Events at 3 (WARN 'y') and at 5 (ERROR 'x') give the message 'y' and the details 'WARN
		// y' and 'ERROR x' on two lines. The level is always ERROR, and an empty set gives an
		// empty message and empty details.
		super(timestamp, ELogLevel.ERROR, events.isEmpty() ? "" : events.get(0).getMessage(),
				events.stream().map(event -> event.getLevel() + " " + event.getMessage())
						.collect(Collectors.joining("\n")));
		this.events = events;
	}

	/** Returns the events, oldest first. */
	public List<LoggingEventTransport> getEvents() {
		return events;
	}
}
