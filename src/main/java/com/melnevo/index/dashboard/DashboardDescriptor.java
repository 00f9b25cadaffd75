/*
 * A dashboard as stored and exchanged in JSON, with unknown properties ignored, keyed by owner and
 * name. mayBeAccessedBy checks access in a fixed order: ownership, then a direct user share, then
 * a share with one of the user's groups. Last comes a permission on any project named in the
 * widget JSON. Shares map names to EDashboardAccessRight, whose includes method decides whether a
 * granted right covers the one asked for.
 */
package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;

/** A stored dashboard: its name, owner, the JSON that describes its widgets and with whom it is shared. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DashboardDescriptor {

	/** The name, unique per owner. */
	@JsonProperty("name")
	public String name;

	/** The user name of the owner; the dashboard is stored as "owner/name". */
	@JsonProperty("owner")
	public String owner;

	/** The user name of the user who stored the dashboard last. */
	@JsonProperty("author")
	public String author;

	/** A comment. */
	@JsonProperty("comment")
	public String comment;

	/** The JSON that describes the widgets; widgets name their projects in "project" fields. */
	@JsonProperty("descriptorJSON")
	public String descriptorJSON;

	/** The rights of the users the dashboard is shared with, by user name. */
	@JsonProperty("userAccessRights")
	public Map<String, EDashboardAccessRight> userAccessRights = new HashMap<>();

	/** The rights of the groups the dashboard is shared with, by group name. */
	@JsonProperty("groupAccessRights")
	public Map<String, EDashboardAccessRight> groupAccessRights = new HashMap<>();

	/** Returns the name the dashboard is stored under: owner and name, separated by a slash. */
	@JsonIgnore
	public String getQualifiedName() {
		// Example: owner "admin" and name "Release" give "admin/Release"; @JsonIgnore keeps this
		// value out of the JSON, which already holds both parts.
		return owner + "/" + name;
	}

	/**
	 * Returns whether the user has the access right on this dashboard: as its owner, through a share with the user
	 * or one of its groups, or by viewing (for {@link EDashboardAccessRight#READ}) or editing (for
	 * {@link EDashboardAccessRight#READ_WRITE}) one of the projects the dashboard refers to.
	 */
	public boolean mayBeAccessedBy(User user, ServicePermissions permissions, EDashboardAccessRight accessRight)
			throws StorageException {
		// The owner has every right, and the checks that need only the shares run before the
		// project permission lookups.
		if (user.getUsername().equals(owner) || grants(userAccessRights.get(user.getUsername()), accessRight)) {
			return true;
		}
		// One group with a sufficient right is enough; the share maps start empty, so a dashboard
		// without shares falls through to the project check.
		for (String group : user.getGroupIds()) {
			if (grants(groupAccessRights.get(group), accessRight)) {
				return true;
			}
		}
		// READ_WRITE needs EDIT on a project; READ and any other right need only VIEW.
		EProjectPermission projectPermission = EProjectPermission.VIEW;
		if (accessRight == EDashboardAccessRight.READ_WRITE) {
			projectPermission = EProjectPermission.EDIT;
		}
		// One project with the needed permission suffices: a user who may view any single project
		// named in the widgets may read the dashboard.
		for (String project : DashboardUtils.extractProjectNamesFromDashboard(descriptorJSON)) {
			if (permissions.userHasProjectPermission(project, projectPermission)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the granted right (may be null) includes the required one. */
	private static boolean grants(EDashboardAccessRight granted, EDashboardAccessRight required) {
		// A null grant, from a user or group without a share, never grants anything.
		return granted != null && granted.includes(required);
	}
}
