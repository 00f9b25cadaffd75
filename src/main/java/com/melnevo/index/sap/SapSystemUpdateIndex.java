/*
 * Tracks the updates of each configuration in two stores. The "open" store maps a configuration id
 * to the id of its one open update, and the "updates" store maps the configuration and update id
 * to that update's state. An update starts with setStateToInitiated, which fills both stores.
 * setOpenUpdateToUpdating or setOpenUpdateToCanceled then records the next state and drops the
 * open entry, and setStateToDone writes the final state by id, keeping any commit time recorded
 * earlier. Only one update per configuration can be open, so initiating again replaces the open id
 * while the older update's state stays as it was.
 */
package com.melnevo.index.sap;

import com.melnevo.index.sap.SapSystemUpdate.EUpdateState;

import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The updates of the ABAP projects per SAP connection (configuration id): the update that is open (initiated or
 * updating) and the state of every update by its id.
 */
public class SapSystemUpdateIndex extends IndexBase implements IGlobalIndex {

	/** Returns a new update id. */
	public static String generateUpdateId() {
		// A random UUID in its usual text form, so the ids of separate updates do not in practice
		// collide.
		return UUID.randomUUID().toString();
	}

	/** Returns the id of the open (initiated, not yet synchronized) update of the configuration, if any. */
	public Optional<String> getUpdateId(String configurationId) throws StorageException {
		byte[] value = openStore("open").get(StringUtils.stringToBytes(configurationId));
		return Optional.ofNullable(value).map(StringUtils::bytesToString);
	}

	/** Returns the state of the update of the configuration, if it exists. */
	public Optional<SapSystemUpdate> getUpdateState(String configurationId, String updateId) throws StorageException {
		byte[] value = openStore("updates").get(key(configurationId, updateId));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(deserializeValue(value, SapSystemUpdate.class));
	}

	/** Records a new update as initiated and open. */
	public void setStateToInitiated(String configurationId, String updateId) throws StorageException {
		// The open entry is written before the state. A second call for the same configuration
		// overwrites the open id, which leaves the earlier update recorded as INITIATED but no
		// longer reachable through getUpdateId.
		openStore("open").put(StringUtils.stringToBytes(configurationId), StringUtils.stringToBytes(updateId));
		setState(configurationId, updateId, new SapSystemUpdate(EUpdateState.INITIATED, null));
	}

	/** Marks the open update of the configuration as updating with the given commit; returns its id, if any. */
	public Optional<String> setOpenUpdateToUpdating(String configurationId, long commitTime) throws StorageException {
		return closeOpenUpdate(configurationId, new SapSystemUpdate(EUpdateState.UPDATING, commitTime));
	}

	/** Marks the open update of the configuration as canceled; returns its id, if any. */
	public Optional<String> setOpenUpdateToCanceled(String configurationId) throws StorageException {
		return closeOpenUpdate(configurationId, new SapSystemUpdate(EUpdateState.CANCELED, null));
	}

	/** Marks the update as done. */
	public void setStateToDone(String configurationId, String updateId) throws StorageException {
		Optional<SapSystemUpdate> update = getUpdateState(configurationId, updateId);
		// The commit time is carried over from the stored state as epoch milliseconds. When no
		// state is stored, or the stored state has no commit time, the done state gets null.
		Long commitTime = update.flatMap(SapSystemUpdate::getCommitTime).map(time -> time.toEpochMilli()).orElse(null);
		setState(configurationId, updateId, new SapSystemUpdate(EUpdateState.DONE, commitTime));
	}

	/** Gives the open update of the configuration the new state and closes it. */
	private Optional<String> closeOpenUpdate(String configurationId, SapSystemUpdate state) throws StorageException {
		Optional<String> updateId = getUpdateId(configurationId);
		if (updateId.isPresent()) {
			// The state is written before the open entry is removed, so if writing fails the
			// update is still open and the call can be repeated.
			setState(configurationId, updateId.get(), state);
			openStore("open").remove(StringUtils.stringToBytes(configurationId));
		}
		return updateId;
	}

	/** Stores the state of the update. */
	private void setState(String configurationId, String updateId, SapSystemUpdate state) throws StorageException {
		openStore("updates").put(key(configurationId, updateId), serializeValue(state));
	}

	/** Returns the key of an update. */
	private static byte[] key(String configurationId, String updateId) {
		// A newline separates the two ids; for example "c1" and "u7" give the key "c1\nu7".
		return StringUtils.stringToBytes(configurationId + "\n" + updateId);
	}
}
