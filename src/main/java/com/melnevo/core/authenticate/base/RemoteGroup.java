/*
 * Holds a remote group's name and member list as read from a remote server; the constructor keeps
 * the given list itself, without copying it.
 */
package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.service.shared.data.User;

/** A group as a remote server has it: its name and its members. */
public class RemoteGroup {

	/** The name. */
	public final String name;

	/** The members, as users of this server would be created from them (without group ids). */
	public final List<User> members;

	/** Constructor. */
	public RemoteGroup(String name, List<User> members) {
		this.name = name;
		this.members = members;
	}
}
