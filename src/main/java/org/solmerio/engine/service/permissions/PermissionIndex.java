package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** The global roles assigned to users and groups, keyed by subject type and id. */
public class PermissionIndex extends ChangeTrackingValueIndexBase<String[]> implements IGlobalIndex {

	/** The built-in global role that holds every global permission. */
	public static final String ADMINISTRATOR_ROLE = "Administrator";

	/** Constructor. */
	public PermissionIndex() {
		super(String[].class);
	}

	/** Returns the names of the global roles of the subject. */
	public List<String> getGlobalRoles(ESubjectType subjectType, String subjectId) throws StorageException {
		String[] roles = getValue(subjectType + "/" + subjectId);
		if (roles == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(roles));
	}

	/** Sets the global roles of the subject. */
	public void setGlobalRoles(ESubjectType subjectType, String subjectId, List<String> roles) throws StorageException {
		setValue(subjectType + "/" + subjectId, roles.toArray(new String[0]));
	}

	/** Returns the global permissions that the user's global roles grant. */
	public Set<EGlobalPermission> getGlobalPermissions(String username) throws StorageException {
		if (getGlobalRoles(ESubjectType.USER, username).contains(ADMINISTRATOR_ROLE)) {
			return EnumSet.allOf(EGlobalPermission.class);
		}
		return EnumSet.noneOf(EGlobalPermission.class);
	}
}
