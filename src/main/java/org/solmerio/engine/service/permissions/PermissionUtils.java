/*
 * Static checks run before roles change. A role change must carry both lists, and each assignment
 * in them must be fully named. A subject type picks the basic permission scope, and a subject id
 * must exist in the user or group index. The indexes arrive as suppliers, so a check on a user
 * never opens the group index and the reverse. Every failure is a BadRequestException.
 */
package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** Checks of role changes and subjects. */
public class PermissionUtils {

	/** Throws unless each assignment of the change names a role, a subject type and a subject id. */
	public static void checkRoleChange(RoleChange roleChange) throws BadRequestException {
		// If either list is missing, the whole change fails; empty lists pass because there is
		// nothing in them to check.
		if (roleChange == null || roleChange.added == null || roleChange.removed == null) {
			throw new BadRequestException("A role change needs the lists 'added' and 'removed'.");
		}
		// Copying added into a new list and appending removed lets one loop check both sides
		// without changing the caller's lists.
		List<RoleAssignment> assignments = new ArrayList<>(roleChange.added);
		assignments.addAll(roleChange.removed);
		for (RoleAssignment assignment : assignments) {
			if (assignment == null || StringUtils.isEmpty(assignment.roleName) || assignment.subjectType == null
					|| StringUtils.isEmpty(assignment.subjectId)) {
				throw new BadRequestException(
						"Each role assignment needs a roleName, a subjectType (USER or GROUP) and a subjectId.");
			}
		}
	}

	/** Returns the scope of the basic permissions on subjects of the type. */
	public static EBasicPermissionScope getBasicPermissionScopeForSubjectType(ESubjectType subjectType) {
		if (subjectType == ESubjectType.USER) {
			return EBasicPermissionScope.USERS;
		}
		// Every type other than USER, null included, maps to GROUPS.
		return EBasicPermissionScope.GROUPS;
	}

	/** Throws unless the user or group exists; each index is opened only if needed. */
	public static void validateSubjectTypeAndId(ESubjectType subjectType, String subjectId,
			SupplierWithException<UserIndex, StorageException> userIndex,
			SupplierWithException<UserGroupIndex, StorageException> groupIndex)
			throws BadRequestException, StorageException {
		ChangeTrackingValueIndexBase<?> index;
		// Only the supplier for the chosen branch is called; anything other than USER reads the
		// group index.
		if (subjectType == ESubjectType.USER) {
			index = userIndex.get();
		} else {
			index = groupIndex.get();
		}
		// A subject counts as missing when the index holds no value under the id.
		if (index.getValue(subjectId) == null) {
			throw new BadRequestException("There is no " + subjectType.readableName + " '" + subjectId + "'.");
		}
	}
}
