package com.melnevo.index.precommit;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** When each user last uploaded a pre-commit to each project. */
public class PreCommitUserInfoIndex extends IndexBase implements IGlobalIndex {

	/** Returns the time of the user's last upload to the project, if there was one. */
	public OptionalLong getLastUpload(String user, String project) throws StorageException {
		byte[] value = openStore("last-upload").get(createKey(user, project));
		if (value == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(Long.parseLong(StringUtils.bytesToString(value)));
	}

	/** Records the time of the user's last upload to the project. */
	public void setLastUpload(String user, String project, long timestamp) throws StorageException {
		openStore("last-upload").put(createKey(user, project), StringUtils.stringToBytes(String.valueOf(timestamp)));
	}

	/** Returns the key of user and project. */
	private static byte[] createKey(String user, String project) {
		return StringUtils.stringToBytes(project + "\u0000" + user);
	}
}
