package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The role schema and the roles assigned to users and groups: global roles, project roles on a
 * project (by id or alias) and basic roles on an entity of a scope. An assignment on the empty
 * instance holds for all instances. The key of an assignment is its kind, instance, subject type
 * and subject id, separated by {@link #SEPARATOR}; the value is the names of the roles. Each user
 * may view and edit the own user without a role.
 */
public class PermissionIndex extends ChangeTrackingValueIndexBase<String[]> implements IGlobalIndex {

	/** The built-in global role that holds every global permission. */
	public static final String ADMINISTRATOR_ROLE = "Administrator";

	/** The built-in project role that holds every project permission. */
	public static final String PROJECT_ADMIN_ROLE = "Project Admin";

	/** The built-in project role that may view a project. */
	public static final String PROJECT_VIEWER_ROLE = "Viewer";

	/** The kind of global role assignments. */
	public static final String GLOBAL_KIND = "global";

	/** The kind of project role assignments. */
	public static final String PROJECT_KIND = "project";

	/** The instance of the assignments that hold for all instances. */
	public static final String ALL_INSTANCES = "";

	/** Separates the parts of a key; it occurs in no name. */
	private static final String SEPARATOR = "\u0000";

	/** The key of the role schema in its store. */
	private static final byte[] SCHEMA_KEY = StringUtils.stringToBytes("schema");

	/** Constructor. */
	public PermissionIndex() {
		super(String[].class);
	}

	/** Returns the kind of the basic role assignments of the scope. */
	public static String getBasicKind(EBasicPermissionScope scope) {
		return "basic-" + scope.name();
	}

	/** Returns the key of the assignments of a subject. */
	private static String createKey(String kind, String instance, ESubjectType subjectType, String subjectId) {
		return String.join(SEPARATOR, kind, instance, subjectType.name(), subjectId);
	}

	/** Returns the role schema; a new server has the default one. */
	public RoleSchema getRoleSchema() throws StorageException {
		byte[] value = openStore("schema").get(SCHEMA_KEY);
		if (value == null) {
			return RoleSchema.createDefault();
		}
		return deserializeValue(value, RoleSchema.class);
	}

	/** Stores the role schema. */
	public void setRoleSchema(RoleSchema schema) throws StorageException {
		openStore("schema").put(SCHEMA_KEY, serializeValue(schema));
		recordChange();
	}

	/** Returns the names of the roles of the subject of that kind on the instance. */
	public List<String> getRoles(String kind, String instance, ESubjectType subjectType, String subjectId)
			throws StorageException {
		String[] roles = getValue(createKey(kind, instance, subjectType, subjectId));
		if (roles == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(roles));
	}

	/** Sets the roles of the subject of that kind on the instance. */
	public void setRoles(String kind, String instance, ESubjectType subjectType, String subjectId, List<String> roles)
			throws StorageException {
		String key = createKey(kind, instance, subjectType, subjectId);
		if (roles.isEmpty()) {
			removeValues(List.of(key));
		} else {
			setValue(key, new LinkedHashSet<>(roles).toArray(new String[0]));
		}
	}

	/** Returns the names of the global roles of the subject. */
	public List<String> getGlobalRoles(ESubjectType subjectType, String subjectId) throws StorageException {
		return getRoles(GLOBAL_KIND, ALL_INSTANCES, subjectType, subjectId);
	}

	/** Sets the global roles of the subject. */
	public void setGlobalRoles(ESubjectType subjectType, String subjectId, List<String> roles) throws StorageException {
		setRoles(GLOBAL_KIND, ALL_INSTANCES, subjectType, subjectId, roles);
	}

	/** Returns the project role assignments on the project (id or alias, as assigned). */
	public List<RoleAssignment> getProjectRoles(String project) throws StorageException {
		return getAssignments(PROJECT_KIND, project);
	}

	/** Returns the basic role assignments on the instance of the scope. */
	public List<RoleAssignment> getBasicRoles(EBasicPermissionScope scope, String instance) throws StorageException {
		return getAssignments(getBasicKind(scope), instance);
	}

	/** Returns the role assignments of the kind on the instance. */
	public List<RoleAssignment> getAssignments(String kind, String instance) throws StorageException {
		List<RoleAssignment> assignments = new ArrayList<>();
		PairList<String, String[]> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			String[] key = entries.getFirst(i).split(SEPARATOR, 4);
			if (key[0].equals(kind) && key[1].equals(instance)) {
				for (String role : entries.getSecond(i)) {
					assignments.add(new RoleAssignment(role, ESubjectType.valueOf(key[2]), key[3]));
				}
			}
		}
		return assignments;
	}

	/** Removes all assignments whose key parts (kind, instance, subject type, subject id) match. */
	public void removeAssignments(Predicate<String[]> keyFilter) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String key : getAllKeys()) {
			if (keyFilter.test(key.split(SEPARATOR, 4))) {
				keys.add(key);
			}
		}
		if (!keys.isEmpty()) {
			removeValues(keys);
		}
	}

	/** Renames (or, with a null new name, removes) a role in all assignments of the kinds. */
	public void renameRole(Predicate<String> kindFilter, String oldName, String newName) throws StorageException {
		PairList<String, String[]> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			String[] key = entries.getFirst(i).split(SEPARATOR, 4);
			List<String> roles = new ArrayList<>(Arrays.asList(entries.getSecond(i)));
			if (kindFilter.test(key[0]) && roles.remove(oldName)) {
				if (newName != null) {
					roles.add(newName);
				}
				setRoles(key[0], key[1], ESubjectType.valueOf(key[2]), key[3], roles);
			}
		}
	}

	/** Removes the project roles of the user on all projects. */
	public void deleteProjectRolesForUser(String username) throws StorageException {
		deleteProjectRolesForSubject(ESubjectType.USER, username);
	}

	/** Removes the project roles of the group on all projects. */
	public void deleteProjectRolesForGroup(String groupName) throws StorageException {
		deleteProjectRolesForSubject(ESubjectType.GROUP, groupName);
	}

	/** Removes the project roles of the subject on all projects. */
	private void deleteProjectRolesForSubject(ESubjectType subjectType, String subjectId) throws StorageException {
		removeAssignments(key -> key[0].equals(PROJECT_KIND) && key[2].equals(subjectType.name())
				&& key[3].equals(subjectId));
	}

	/** Returns the global roles and the project roles by project of each subject. */
	public List<SubjectRoleAssignments> getSubjectRoleAssignments(List<ISubject> subjects) throws StorageException {
		List<SubjectRoleAssignments> result = new ArrayList<>();
		PairList<String, String[]> entries = getAllEntries();
		for (ISubject subject : subjects) {
			Map<String, List<String>> projectRoles = new LinkedHashMap<>();
			for (int i = 0; i < entries.size(); i++) {
				String[] key = entries.getFirst(i).split(SEPARATOR, 4);
				if (key[0].equals(PROJECT_KIND) && isOfSubject(key, subject)) {
					projectRoles.put(key[1], Arrays.asList(entries.getSecond(i)));
				}
			}
			result.add(new SubjectRoleAssignments(subject.getSubjectId(), subject.getSubjectType(),
					getGlobalRoles(subject.getSubjectType(), subject.getSubjectId()), projectRoles));
		}
		return result;
	}

	/** Returns whether the key parts belong to the subject. */
	private static boolean isOfSubject(String[] key, ISubject subject) {
		return key[2].equals(subject.getSubjectType().name()) && key[3].equals(subject.getSubjectId());
	}

	/** Returns the permissions that the roles of the subjects (a user and the user's groups) grant. */
	public UserPermissions computePermissions(User user, List<ISubject> subjects) throws StorageException {
		UserPermissions permissions = new UserPermissions(user);
		// Each user may view and edit the own user.
		permissions.getBasicPermissions(EBasicPermissionScope.USERS).addPermissions(user.getUsername(),
				EBasicRole.EDITOR.permissions);
		RoleSchema schema = getRoleSchema();
		PairList<String, String[]> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			String[] key = entries.getFirst(i).split(SEPARATOR, 4);
			if (subjects.stream().noneMatch(subject -> isOfSubject(key, subject))) {
				continue;
			}
			for (String roleName : entries.getSecond(i)) {
				addPermissions(permissions, schema, key[0], key[1], roleName);
			}
		}
		return permissions;
	}

	/** Adds the permissions of the role of the kind on the instance. */
	private static void addPermissions(UserPermissions permissions, RoleSchema schema, String kind, String instance,
			String roleName) {
		if (kind.equals(GLOBAL_KIND)) {
			GlobalRole role = schema.getGlobalRole(roleName);
			if (role != null) {
				permissions.getGlobalPermissions().addAll(role.getPermissions());
			}
		} else if (kind.equals(PROJECT_KIND)) {
			ProjectRole role = schema.getProjectRole(roleName);
			if (role != null) {
				permissions.getProjectPermissions().addPermissions(instance, role.getPermissions());
			}
		} else {
			for (EBasicPermissionScope scope : EBasicPermissionScope.values()) {
				if (kind.equals(getBasicKind(scope))) {
					permissions.getBasicPermissions(scope).addPermissions(instance,
							EBasicRole.valueOf(roleName).permissions);
				}
			}
		}
	}
}
