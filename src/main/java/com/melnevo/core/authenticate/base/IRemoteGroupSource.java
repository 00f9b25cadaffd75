package com.melnevo.core.authenticate.base;

/** Reads groups with their members from a remote server. */
public interface IRemoteGroupSource {

	/** Returns the group of that name with its members, or null if the server has none. */
	RemoteGroup getGroup(String groupName) throws AuthenticationToolServiceException;
}
