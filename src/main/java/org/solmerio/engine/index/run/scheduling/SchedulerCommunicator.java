/*
 * Puts jobs into project queues through JobQueue and publishes scheduler commands through a
 * message broker. A static map from simple class name to project trigger class lets a caller name
 * a trigger as text. The static initializer and registerExternallyStartedTrigger fill that map,
 * and scheduleExternallyStartedTrigger turns the name back into a class and queues a job for it.
 */
package org.solmerio.engine.index.run.scheduling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.worker.MaintenanceWorker;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;

/** Hands jobs and commands on to the scheduler of analysis jobs. */
public class SchedulerCommunicator {

	/** The prefix of the topics of scheduler commands; the command and the project follow. */
	public static final String SCHEDULER_TOPIC_PREFIX = "scheduler/";

	/** The project triggers that services may start, by simple class name. */
	private static final Map<String, Class<? extends ProjectTriggerBase>> EXTERNALLY_STARTED_TRIGGERS =
			new ConcurrentHashMap<>();

	static {
		// Runs once when the class is loaded, so these two triggers can be started by name before
		// any other registration.
		registerExternallyStartedTrigger(FindingBlacklistChangeRetriever.class);
		registerExternallyStartedTrigger(PreCommitUploadChangeRetriever.class);
	}

	/** Registers a project trigger that services may start by its simple name. */
	public static void registerExternallyStartedTrigger(Class<? extends ProjectTriggerBase> triggerClass) {
		// The key is only the simple name, so registering a second class with the same simple name
		// replaces the first.
		EXTERNALLY_STARTED_TRIGGERS.put(triggerClass.getSimpleName(), triggerClass);
	}

	/** Schedules the registered project trigger with the simple name for the project. */
	public static void scheduleExternallyStartedTrigger(IndexLayer indexLayer, String projectId, String triggerName)
			throws StorageException {
		Class<? extends ProjectTriggerBase> triggerClass = EXTERNALLY_STARTED_TRIGGERS.get(triggerName);
		if (triggerClass == null) {
			// An unknown name fails with StorageException, and nothing is queued.
			throw new StorageException("Unknown trigger: " + triggerName);
		}
		scheduleExternalJob(indexLayer, new JobDescriptor(projectId, triggerClass, null, "Started by a service: "
				+ triggerName));
	}

	/** Schedules a job that was started from outside the scheduler, e.g. by a service. */
	public static void scheduleExternalJob(IndexLayer indexLayer, JobDescriptor job) throws StorageException {
		JobQueue.enqueue(indexLayer, job);
	}

	/** Schedules the maintenance trigger with the argument, to be run by the maintenance worker. */
	public static void scheduleMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass, String argument,
			String description, IndexLayer indexLayer) throws StorageException {
		// MAINTENANCE_QUEUE stands where scheduleExternallyStartedTrigger passes the project id.
		scheduleExternalJob(indexLayer,
				new JobDescriptor(MaintenanceWorker.MAINTENANCE_QUEUE, triggerClass, null, argument, description));
	}

	/** Sends the command for the project to the scheduler. */
	public static void sendSchedulerCommand(IMessageBroker messageBroker, ESchedulerCommand command, String projectId) {
		// All the information is in the topic, formed as "scheduler/<command name>/<projectId>";
		// nothing else is published.
		messageBroker.publish(SCHEDULER_TOPIC_PREFIX + command.name() + "/" + projectId);
	}
}
