/*
 * Builds a view of a dashboard for one user. It copies the stored fields, resolves the owner and
 * author names into user objects through the alias lookup, and derives whether that user may
 * modify the dashboard from admin access or a read-write grant. resolveUsers applies this to a
 * whole list and keeps its order.
 */
package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/** A dashboard together with its owner and author as users and the right the current user has on it. */
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {

	/** The owner. */
	@JsonProperty("ownerUser")
	public User ownerUser;

	/** The author. */
	@JsonProperty("authorUser")
	public User authorUser;

	/** Whether the current user may change, share and delete the dashboard. */
	@JsonProperty("canBeModified")
	public boolean canBeModified;

	/** Constructor. */
	public UserResolvedDashboardDescriptor(DashboardDescriptor dashboard, ServicePermissions permissions, User user,
			UserAliasLookup userAliasLookup) throws StorageException {
		name = dashboard.name;
		owner = dashboard.owner;
		author = dashboard.author;
		comment = dashboard.comment;
		descriptorJSON = dashboard.descriptorJSON;
		userAccessRights = dashboard.userAccessRights;
		groupAccessRights = dashboard.groupAccessRights;
		// The owner and author must already be copied, since these lookups read this object's
		// fields rather than the source dashboard's.
		ownerUser = userAliasLookup.resolveUserAndSanitize(owner);
		authorUser = userAliasLookup.resolveUserAndSanitize(author);
		// Admin dashboard access alone is enough; otherwise the dashboard's own check for
		// READ_WRITE decides, so a user with READ access gets false.
		canBeModified = permissions.hasAdminDashboardAccess()
				|| dashboard.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ_WRITE);
	}

	/** Resolves the users of the dashboards. */
	public static List<UserResolvedDashboardDescriptor> resolveUsers(List<DashboardDescriptor> dashboards,
			ServicePermissions permissions, User user, UserAliasLookup userAliasLookup) throws StorageException {
		List<UserResolvedDashboardDescriptor> resolved = new ArrayList<>();
		for (DashboardDescriptor dashboard : dashboards) {
			// Each dashboard costs two user lookups.
			resolved.add(new UserResolvedDashboardDescriptor(dashboard, permissions, user, userAliasLookup));
		}
		return resolved;
	}
}
