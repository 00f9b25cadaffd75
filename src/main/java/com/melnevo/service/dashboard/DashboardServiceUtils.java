/*
 * Holds the dashboard access-right checks shared by dashboard endpoints. mayAccessDashboard
 * answers yes or no: admin dashboard access grants everything, and otherwise the descriptor's own
 * rules decide for the user and requested right. checkDashboardAccess turns a no into a 403.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.EDashboardAccessRight;

import javax.ws.rs.ForbiddenException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/**
 * Utility class that bundles methods used in the {@link DashboardService} and other services related to dashboard
 * functionality.
 */
public abstract class DashboardServiceUtils extends ApiBase {

	/** Returns <code>true</code> if the user may access the dashboard */
	public static boolean mayAccessDashboard(DashboardDescriptor dashboard, ServicePermissions permissions, User user,
			EDashboardAccessRight accessRight) throws StorageException {
		// Admin access short-circuits, so the descriptor's rules, which can throw
		// StorageException, are not consulted for admins.
		return permissions.hasAdminDashboardAccess() || dashboard.mayBeAccessedBy(user, permissions, accessRight);
	}

	/** Throws a ForbiddenException if the user may not access the dashboard */
	public static void checkDashboardAccess(DashboardDescriptor dashboard, ServicePermissions permissions, User user,
			EDashboardAccessRight accessRight) throws ForbiddenException, StorageException {
		if (!permissions.hasAdminDashboardAccess()
				&& !mayAccessDashboard(dashboard, permissions, user, accessRight)) {
			// The 403 message names the user, the dashboard's simple name and the right that was
			// required.
			throw new ForbiddenException("User " + user + " has insufficient access rights for dashboard "
					+ dashboard.name + ". Required: " + accessRight);
		}
	}
}
