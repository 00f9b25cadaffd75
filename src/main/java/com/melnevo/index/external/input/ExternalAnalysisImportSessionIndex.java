/*
 * Keeps three per-project stores: sessions by id, the session id by commit key, and the collected
 * import data by commit key. Creating a session writes both the session and its commit mapping,
 * and uploads are merged into the data at the session's commit. Clearing everything for a session
 * needs both deleteCommit and deleteSession. Commit keys are the branch plus a zero-padded
 * timestamp, the same layout the status index uses.
 */
package com.melnevo.index.external.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The upload sessions of a project and the external analysis data they collected, by the commit of the session.
 */
public class ExternalAnalysisImportSessionIndex extends IndexBase implements IProjectIndex {

	/** Store of the sessions by id. */
	private static final String SESSIONS_STORE = "sessions";

	/** Store of the session ids by commit. */
	private static final String COMMITS_STORE = "commits";

	/** Store of the collected data by commit. */
	private static final String INFOS_STORE = "infos";

	/** Creates and stores an open session at the commit and returns it. */
	public ExternalAnalysisSessionInfo createSessionInfoForCommit(CommitDescriptor commit, String user,
			String message, String partition, boolean moveToLastCommit) throws StorageException {
		// A random UUID gives the id, so two sessions at the same commit get different ids, while
		// the commit store holds only one id under that commit's key.
		ExternalAnalysisSessionInfo session = new ExternalAnalysisSessionInfo(UUID.randomUUID().toString(), commit,
				user, message, partition, moveToLastCommit);
		// Both writes are needed: getSessionInfo reads the sessions store, and
		// getSessionIdByCommit reads the commits store.
		setSessionInfo(session.getSessionId(), session);
		openStore(COMMITS_STORE).put(createKey(commit), StringUtils.stringToBytes(session.getSessionId()));
		return session;
	}

	/** Returns the session with the id, if there is one. */
	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
		byte[] value = openStore(SESSIONS_STORE).get(StringUtils.stringToBytes(sessionId));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(deserializeValue(value, ExternalAnalysisSessionInfo.class));
	}

	/** Returns all sessions. */
	public List<ExternalAnalysisSessionInfo> getSessionInfos() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// The callback only gathers raw bytes; each value is deserialized after the scan.
		openStore(SESSIONS_STORE).scan(new byte[0], (key, value) -> values.add(value));
		List<ExternalAnalysisSessionInfo> sessions = new ArrayList<>();
		for (byte[] value : values) {
			sessions.add(deserializeValue(value, ExternalAnalysisSessionInfo.class));
		}
		return sessions;
	}

	/** Stores the session under the id. */
	public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo session) throws StorageException {
		openStore(SESSIONS_STORE).put(StringUtils.stringToBytes(sessionId), serializeValue(session));
	}

	/** Returns the id of the session at the commit, or null. */
	public String getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		byte[] value = openStore(COMMITS_STORE).get(createKey(commit));
		if (value == null) {
			return null;
		}
		return StringUtils.bytesToString(value);
	}

	/**
	 * Marks the integration of the session as scheduled. Returns true if this call marked it, false if it was marked
	 * before.
	 */
	public synchronized boolean markSessionAsScheduled(ExternalAnalysisSessionInfo session) throws StorageException {
		// The stored copy decides, since the caller's object may be stale; if none is stored yet,
		// the given session is used and then written.
		ExternalAnalysisSessionInfo stored = getSessionInfo(session.getSessionId()).orElse(session);
		// The method is synchronized on this index object, so of two calls on the same instance
		// only the first sees the flag unset and returns true.
		if (stored.isScheduled()) {
			return false;
		}
		stored.setScheduled();
		// Both copies are flagged so that the caller's object agrees with what is written.
		session.setScheduled();
		setSessionInfo(session.getSessionId(), stored);
		return true;
	}

	/** Removes the data collected at the commit and the commit's session mapping. */
	public void deleteCommit(CommitDescriptor commit) throws StorageException {
		// The session itself stays in the sessions store until deleteSession is called.
		openStore(INFOS_STORE).remove(createKey(commit));
		openStore(COMMITS_STORE).remove(createKey(commit));
	}

	/** Removes the session. */
	public void deleteSession(String sessionId) throws StorageException {
		openStore(SESSIONS_STORE).remove(StringUtils.stringToBytes(sessionId));
	}

	/** Adds the data to the data collected so far at the session's commit. */
	public synchronized void insertAndMergeImportInfos(ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> infos) throws StorageException {
		// getImportInfos may return a fixed-size list from Arrays.asList, so it is copied before
		// addAll. The method is synchronized so two merges on this instance cannot both read the
		// old list and drop each other's data. Earlier data comes first.
		List<ExternalAnalysisImportInfos> merged = new ArrayList<>(getImportInfos(session.getCommit()));
		merged.addAll(infos);
		insertImportInfos(session, merged);
	}

	/** Sets the data collected at the session's commit, replacing earlier data. */
	public void insertImportInfos(ExternalAnalysisSessionInfo session, List<ExternalAnalysisImportInfos> infos)
			throws StorageException {
		openStore(INFOS_STORE).put(createKey(session.getCommit()), serializeValue(infos));
	}

	/** Returns the data collected at the commit, empty if there is none. */
	public List<ExternalAnalysisImportInfos> getImportInfos(CommitDescriptor commit) throws StorageException {
		byte[] value = openStore(INFOS_STORE).get(createKey(commit));
		if (value == null) {
			return new ArrayList<>();
		}
		return Arrays.asList(deserializeValue(value, ExternalAnalysisImportInfos[].class));
	}

	/** Returns the key of a commit: branch and zero-padded timestamp. */
	private static byte[] createKey(CommitDescriptor commit) {
		// A null branch becomes the empty string, and the zero byte separates the branch from the
		// time. %019d pads the timestamp to 19 digits so that, as strings, keys of one branch
		// compare in time order for non-negative timestamps. Branch "main" at 1700 gives "main", a
		// zero byte, then 0000000000000001700.
		return StringUtils.stringToBytes((commit.getBranchName() == null ? "" : commit.getBranchName()) + "\0"
				+ String.format("%019d", commit.getTimestamp()));
	}
}
