/*
 * Holds a named group of users, identified as an ISubject by its name with type GROUP. Members are
 * kept as user names in a TreeSet, so they are sorted and unique, and a group may name the remote
 * server it is synchronized with.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;

/** A named group of users. */
public class UserGroup implements ISubject {

	/** The name, which identifies the group. */
	@JsonProperty("name")
	private final String name;

	/** The names of the members. */
	@JsonProperty("userNames")
	private final Set<String> userNames = new TreeSet<>();

	/** The remote server the group is synchronized with, e.g. "ldap:corporate", or null. */
	@JsonProperty("remoteServer")
	private String remoteServer;

	/** Constructor. */
	@JsonCreator
	public UserGroup(@JsonProperty("name") String name, @JsonProperty("userNames") Set<String> userNames) {
		this.name = name;
		// A null member set from JSON leaves the group empty; otherwise the names are copied into
		// the group's own set.
		if (userNames != null) {
			this.userNames.addAll(userNames);
		}
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the names of the members. */
	public Set<String> getUserNames() {
		return userNames;
	}

	/** Returns the remote server the group is synchronized with, or null. */
	public String getRemoteServer() {
		return remoteServer;
	}

	/** Sets the remote server the group is synchronized with; null makes it a group of this server only. */
	public void setRemoteServer(String remoteServer) {
		this.remoteServer = remoteServer;
	}

	/** Adds the user to the group. */
	public void addUser(User user) {
		// Only the user name is stored, so adding the same user twice keeps one entry, and
		// removing a user who is not a member does nothing.
		userNames.add(user.getUsername());
	}

	/** Removes the user from the group. */
	public void removeUser(User user) {
		userNames.remove(user.getUsername());
	}

	/** {@inheritDoc} */
	@Override
	@JsonIgnore
	public String getSubjectId() {
		// The group name serves as the subject id, and @JsonIgnore keeps this value and the
		// subject type out of the JSON.
		return name;
	}

	/** {@inheritDoc} */
	@Override
	@JsonIgnore
	public ESubjectType getSubjectType() {
		return ESubjectType.GROUP;
	}
}
