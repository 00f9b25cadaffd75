/*
 * Implements the users REST API under api/users: listing and looking up users, batch and single
 * deletion, creating or updating one user from a UserData body, and autocompletion over the users
 * the current permissions let through. putUser is the central path. It builds a User from
 * UserData, checks global, user and group permissions, resolves the authenticator and password,
 * recomputes the Gravatar hash, and stores the user. It then brings the group entries in
 * UserGroupIndex in line with the user's group IDs. Deletion goes through
 * deleteUserAndProjectPermissions, which hands the user, group, session and access key indexes to
 * UserUtils.deleteUser and then drops the user's project roles. Every index is opened from the
 * global scope on each call.
 */
package com.melnevo.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.autocomplete.EntityFilterHelper;
import com.melnevo.service.permissions.PermissionFilterUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserBatchOperation;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * All actions to manage users.
 */

@Path("api/users")
public class UserService extends ApiBase implements UserServiceApi {

	/** Returns all (optionally filtered) users. */
	@Override
	public List<User> getAllUsers() throws StorageException {
		// Every visible user is passed to UserUtils.sanitizeUser before the list is returned; the
		// return value of that call is not used here.
		List<User> users = PermissionFilterUtils.getVisibleUsers(getPermissions(), getIndex());

		for (User user : users) {
			UserUtils.sanitizeUser(user);
		}

		return users;
	}

	@Override
	public User getUser(String userName) throws StorageException {
		// Looks the name up exactly as given and returns the sanitized result; unlike getAllUsers,
		// no visibility filter or permission check is applied.
		User user = getIndex().getValue(userName);
		return UserUtils.sanitizeUser(user);
	}

	@Override
	public String editUsers(UserBatchOperation userBatchOperation) throws ServiceException, StorageException {
		// Only the deletion part of the batch is handled; with an empty deletion list a plain
		// message is returned and nothing changes.
		if (userBatchOperation.usersToDelete.size() > 0) {
			return deleteUsers(userBatchOperation.usersToDelete);
		}
		return "No users for deletion provided!";
	}

	@Override
	public String deleteUsers(List<String> userNames) throws ServiceException, StorageException {

		// check - at least one administrators remain
		UserGroup adminGroup = openGlobalIndex(UserGroupIndex.class, null).getValue("Administrators");
		// Rejects the whole request if removing the listed names would leave Administrators empty.
		// For example, with members u1 and u2, deleting [u1, u2] leaves nothing and throws, while
		// deleting [u1] leaves u2 and continues. The count happens before the own-user and
		// missing-user skips below.
		if (CollectionUtils.subtract(adminGroup.getUserNames(), userNames).isEmpty()) {
			throw new BadRequestException("Can't delete all users of group Administrators.");
		}

		// check permissions
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames, EBasicPermission.DELETE);

		// perform the actual deletion
		UserIndex userIndex = getIndex();
		// Collects one line per skipped name; an empty builder at the end means every listed name
		// was deleted.
		StringBuilder userDeletionStatus = new StringBuilder();
		for (String userName : userNames) {
			// The caller's own account is never deleted; it is skipped and noted in the status
			// instead of failing the whole batch.
			if (getUser().getUsername().equals(userName)) {
				userDeletionStatus.append(userName + ": May not delete own user! \n");
				continue;
			}

			// Names missing from the index are skipped and noted too, so one bad name doesn't stop
			// the others.
			User user = userIndex.getValue(userName);
			if (user == null) {
				userDeletionStatus.append(userName + ": User does not exist!\n");
				continue;
			}
			deleteUserAndProjectPermissions(userIndex, user);
		}

		// A non-empty result lists the skipped names, while an empty string signals that all
		// listed users were deleted.
		if (userDeletionStatus.length() > 0) {
			return "User deletion operation is ignored for following users:\\n" + userDeletionStatus.toString();
		}
		
		return "";
	}

	/**
	 * Deletes a user from all global users, groups, project permissions and
	 * global permissions.
	 */
	private void deleteUserAndProjectPermissions(UserIndex userIndex, User user) throws StorageException {
		// remove from user + user groups (includes session)
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);
		// The session and access key indexes are opened here only to be handed to
		// UserUtils.deleteUser together with the user and group indexes.
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);

		UserUtils.deleteUser(user, userIndex, userGroupIndex, sessionIndex, accessKeyIndex,
				getServiceInfo().getMessageBroker());

		// remove from project permissions
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		// Project roles are removed after the user record, by username, from the global permission
		// index.
		permissionIndex.deleteProjectRolesForUser(user.getUsername());
	}

	/**
	 * Update a user if it already exists, create it otherwise.
	 */
	@Override
	public void putUser(String userName, UserData userData) throws StorageException, ServiceException {
		// Path and body names are compared ignoring case, and createNewUser lowercases the name.
		// For example, a path of MyUser with a body of myuser passes and stores myuser.
		if (!userName.equalsIgnoreCase(userData.userName)) {
			throw new BadRequestException("Username given in path and entity must match!");
		}

		User newUser = createNewUser(userData);
		// The existing user is looked up by the lowercased name; null means this call creates the
		// user.
		User existingUser = getIndex().getValue(newUser.getUsername());

		// Creation needs the CREATE_USERS global permission, EDIT on every group in the body, and
		// a name and authenticator that pass checkNewUserIsValid.
		if (existingUser == null) {
			// Creating new user
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_USERS);
			checkGroupEditPermissions(userData.groupIds);
			checkNewUserIsValid(newUser);
		} else {
			// Editing another user needs the user edit permission; editing oneself skips that
			// check but may not drop oneself from Administrators.
			if (!getUser().getUsername().equals(newUser.getUsername())) {
				getPermissions().checkUserEdit(getUser(), existingUser);
			} else if (existingUser.getGroupIds().contains("Administrators")
					&& !newUser.getGroupIds().contains("Administrators")) {
				throw new BadRequestException(
						"Users aren't allowed to remove themselves from the group Administrators.");
			}
			// EDIT is required for the groups in each difference between the requested and the
			// existing group IDs, so joining and leaving a group both need it.
			checkGroupEditPermissions(CollectionUtils.differenceSet(userData.groupIds, existingUser.getGroupIds()));
			checkGroupEditPermissions(CollectionUtils.differenceSet(existingUser.getGroupIds(), userData.groupIds));

			// Nobody is allowed to edit the additional details map via the REST
			// API
			newUser.setAdditionalDetailsMap(existingUser.getAdditionalDetailsMap());
		}

		// The authenticator and password are resolved and the Gravatar hash recomputed before the
		// single write to the user index.
		updatePassword(existingUser, newUser, userData);
		updateGravatarHash(newUser);

		getIndex().setUser(newUser, getServiceInfo().getMessageBroker());
		// Group entries are updated only after the user itself is stored, from the difference
		// between the old and new group IDs.
		updateGroupMembershipsForUser(existingUser, newUser);

		if (existingUser == null) {
			// Give permission to edit user only after creation is successful
			getPermissions().createPermissionModifier()
					.makeCurrentUserOwner(EBasicPermissionScope.USERS, newUser.getUsername());
		}
	}

	@Override
	public Collection<String> findWithAutocompletion(String searchQuery, boolean regex, int maxResults)
			throws StorageException {

		// An empty or missing query returns an empty list without reading any index.
		if (StringUtils.isEmpty(searchQuery)) {
			return Collections.emptyList();
		}

		List<User> visibleUsers = getVisibleUsers();

		// Matches are ordered by full name, and each user is both matched and returned in its
		// toWebUIString form.
		Comparator<User> userComparator = Comparator.comparing(User::getFullName);

		return new EntityFilterHelper<>(User::toWebUIString).filter(visibleUsers, searchQuery, regex,
				maxResults, userComparator).map(User::toWebUIString)
				.collect(Collectors.toList());

	}

	/**
	 * Returns all non-hidden users for which the current user has at least
	 * viewing permissions.
	 */
	private List<User> getVisibleUsers() throws StorageException {
		// Yields the same permission-filtered list as getAllUsers, but without passing the users
		// through sanitizeUser.
		return PermissionFilterUtils.getVisibleUsers(getPermissions(), openGlobalIndex(UserIndex.class, null));
	}

	private UserIndex getIndex() throws StorageException {
		return openGlobalIndex(UserIndex.class, null);
	}

	/**
	 * Checks the new user before the user in the index will be updated in
	 * {@link #putUser}. Throws an exception if the properties of the user are
	 * invalid for the specific operation. (e.g. user creation or renaming)
	 *
	 * @param newUser
	 *            The new user to be stored to the index.
	 * @throws BadRequestException
	 *             The user is not valid. Originates from the validity of the
	 *             username.
	 */
	private static void checkNewUserIsValid(User newUser) throws BadRequestException {
		// matches() requires the pattern to cover the whole username, so the result depends on how
		// USERNAME_FORBIDDEN_CHARACTERS_REGEX is written.
		if (UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(newUser.getUsername()).matches()) {
			throw new BadRequestException("Username contains invalid characters!");
		}

		// Runs only for new users, before updatePassword, so this tests the authenticator value
		// that createNewUser took from the body.
		if (newUser.getAuthenticator() == null) {
			throw new BadRequestException("Field " + UserData.AUTHENTICATOR_PROPERTY + " may not be null!");
		}
	}

	/** Create new user from the {@link UserData}. */
	private static User createNewUser(UserData userData) {
		// Lowercasing here makes the stored name, and the lookup in putUser, independent of the
		// case used in the request.
		User newUser = new User(userData.userName.toLowerCase(), userData.firstName, userData.lastName,
				userData.emailAddress, userData.authenticator);
		newUser.setAliases(userData.aliases);
		newUser.setGravatarHash(userData.gravatarHash);
		newUser.setUsesGravatar(userData.useGravatar);
		newUser.setGroupIds(userData.groupIds);
		return newUser;
	}

	/**
	 * Checks whether the current user has EDIT permission for the provided
	 * groups.
	 */
	private void checkGroupEditPermissions(Set<String> groupIds) throws UnauthorizedException {
		// Throws unless EDIT holds for every group ID in the given set.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.GROUPS, groupIds,
				EBasicPermission.EDIT);
	}

	/**
	 * Sets a new authenticator to a user, using a new password and an
	 * authenticator to be used for this purpose.
	 *
	 * @param user
	 *            The user to set this authenticator to.
	 * @param authenticator
	 *            The authenticator.
	 * @param newPassword
	 *            The new password for this authenticator
	 */
	private static void setAuthenticatorToUser(User user, IUserAuthenticator authenticator, String newPassword) {
		user.setAuthenticator(authenticator.generateNewAuthenticator(newPassword));
	}

	/**
	 * Updates the group membership for a user after {@link User} was added to
	 * {@link UserIndex}. Applies the change only on a copy of the saved object,
	 * so the input reference is not changed in any way.
	 */
	private void updateGroupMembershipsForUser(User existingUser, User newUser) throws StorageException {

		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);

		// For example, old groups {A, B} and new groups {B, C} give groupsToAdd {C} and
		// groupsToRemove {A}; for a new user every group is added and none is removed.
		Set<String> groupsToAdd = new HashSet<>(newUser.getGroupIds());
		Set<String> groupsToRemove = new HashSet<>();

		if (existingUser != null) {
			groupsToRemove = new HashSet<>(existingUser.getGroupIds());
			// groupsToRemove must be built while groupsToAdd still holds all new groups. Swapping
			// these two lines would leave B, the shared group, in the remove set.
			groupsToRemove.removeAll(groupsToAdd);
			groupsToAdd.removeAll(existingUser.getGroupIds());
		}

		// Administrators group user check
		if (getUser().getUsername().equals(newUser.getUsername())
				&& groupsToRemove.contains("Administrators")) {
			throw new BadRequestException(
					"Users aren't allowed to remove themselves from the group Administrators.");
		}

		// Apply changes to user groups
		applyGroupMembershipUpdateForUser(newUser, userGroupIndex, groupsToAdd, groupsToRemove);
	}

	/**
	 * Applies the update of group membership for a user. (by (un-)registering
	 * the user with the group)
	 */
	private void applyGroupMembershipUpdateForUser(User user, UserGroupIndex userGroupIndex,
			Set<String> groupsToAdd, Set<String> groupsToRemove) throws StorageException {
		// Each group is read, changed and written back one at a time; a missing group is logged
		// and skipped, so the remaining groups still apply.
		for (String groupId : groupsToAdd) {
			UserGroup group = extractGroup(groupId, userGroupIndex, user);
			if (group != null) {
				group.addUser(user);
				userGroupIndex.setGroup(group);
			}
		}

		for (String groupId : groupsToRemove) {
			UserGroup group = extractGroup(groupId, userGroupIndex, user);
			if (group != null) {
				group.removeUser(user);
				userGroupIndex.setGroup(group);
			}
		}

		// Caches are invalidated whenever a change was requested, even if every group involved
		// turned out to be missing.
		if (!groupsToAdd.isEmpty() || !groupsToRemove.isEmpty()) {
			UserGroupUtils.invalidateCaches(info.getMessageBroker());
		}
	}

	/** Extracts a {@link UserGroup} with the given groupId if available */
	private UserGroup extractGroup(String groupId, UserGroupIndex userGroupIndex, User user) throws StorageException {
		UserGroup group = userGroupIndex.getValue(groupId);
		if (group == null) {
			getLogger().error(
					"Ignored non-existent group " + groupId + " during updating group memberships for user " + user);
		}
		return group;
	}

	/** Update the Gravatar hash */
	private static void updateGravatarHash(User user) {
		// The hash is the MD5 digest of the trimmed, lowercased email address, stored in
		// lowercase; a null email address throws a NullPointerException here.
		String emailAddress = user.getEmailAddress().trim().toLowerCase();
		String hash = Digester.createMD5Digest(emailAddress);
		user.setGravatarHash(hash.toLowerCase());
	}

	/**
	 * Update the password for a user.
	 */
	private void updatePassword(User existingUser, User newUser, UserData userData)
			throws BadRequestException, UnauthorizedException {

		String authenticatorName = userData.authenticator;
		// With no authenticator name in the body, an existing user keeps its authenticator and a
		// new user is left as createNewUser built it; newPassword is not applied in either case.
		if (StringUtils.isEmpty(authenticatorName)) {
			// Not given; use old authenticator for an existing user
			if (existingUser != null) {
				newUser.setAuthenticator(existingUser.getAuthenticator());
			}
			return;
		}

		IUserAuthenticator authenticator = getUserAuthenticator(authenticatorName);

		// A new user goes straight to updateAuthenticator with no previous authenticator, so
		// neither the switching rule nor the administrative check applies.
		if (existingUser == null) {
			// Creating user
			updateAuthenticator(newUser, userData.newPassword, null, authenticatorName, null, authenticator);
			return;
		}

		IUserAuthenticator existingAuthenticator = getUserAuthenticator(existingUser.getAuthenticator());
		// If either the current or the requested authenticator forbids switching, the existing one
		// is kept and newPassword is ignored.
		if (!existingAuthenticator.allowsSwitching() || !authenticator.allowsSwitching()) {
			// Switching not allowed --> keep the existing authenticator
			newUser.setAuthenticator(existingUser.getAuthenticator());
			return;
		}

		// Any authenticator or password change on an existing user then needs access to
		// administrative services, even when users edit themselves.
		getPermissions().checkAccessAdministrativeServices();

		// The old name is extracted so that updateAuthenticator can tell whether the requested
		// name differs from it.
		String oldAuthenticatorName = AuthenticationManager.getAuthenticatorName(existingUser.getAuthenticator());
		updateAuthenticator(newUser, userData.newPassword, existingUser, authenticatorName, oldAuthenticatorName,
				authenticator);
	}

	/** Update user to use the given authenticator */
	private static void updateAuthenticator(User user, String newPassword, User existingUser,
			String newAuthenticatorString, String oldAuthenticatorString, IUserAuthenticator authenticator) {

		// Three outcomes are tried in order. First, with a non-empty password and an authenticator
		// that allows both password changes and switching, a new authenticator is generated from
		// the password. Next, if the requested name differs from the old one and switching is
		// allowed, the name string itself is stored. Otherwise an existing user keeps its previous
		// authenticator. For a new user the old name is null, so the second branch applies
		// whenever switching is allowed.
		if (!StringUtils.isEmpty(newPassword) && authenticator.allowsPasswordChanges()
				&& authenticator.allowsSwitching()) {
			// Authenticators either switch or stay the same, but the
			// authenticators are compatible!
			setAuthenticatorToUser(user, authenticator, newPassword);
		} else if (!newAuthenticatorString.equals(oldAuthenticatorString) && authenticator.allowsSwitching()) {
			// Authenticators are incompatible and switch is allowed
			user.setAuthenticator(newAuthenticatorString);
		} else if (existingUser != null) {
			// Either same authenticator or authenticators are incompatible,
			// switch is allowed, but password to client is null
			user.setAuthenticator(existingUser.getAuthenticator());
		}
	}

	/** Get the authenticator for the given name. */
	private static IUserAuthenticator getUserAuthenticator(String authenticatorName) throws BadRequestException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
		// A string that isn't registered as given is retried with the name
		// AuthenticationManager.getAuthenticatorName extracts from it, but only if it contains a
		// colon; a miss on both lookups ends in BadRequestException.
		if (authenticator == null && authenticatorName.contains(":")) {
			authenticator = authManager.getAuthenticator(AuthenticationManager.getAuthenticatorName(authenticatorName));
		}

		if (authenticator == null) {
			throw new BadRequestException("Unknown or unsupported authenticator: " + authenticatorName);
		}
		return authenticator;
	}

	/**
	 * Defines the request body of a create or update user request. Contains
	 * more information than the solmeRio {@link User}, most importantly the
	 * newPassword property which is transformed into the right authenticator.
	 */
	@ExportToTypeScript
	public static class UserData {
		/**
		 * These names are shared by the field and constructor JSON annotations, and
		 * AUTHENTICATOR_PROPERTY also appears in the validation message of checkNewUserIsValid.
		 */
		private static final String USERNAME_PROPERTY = "username";
		private static final String FIRST_NAME_PROPERTY = "firstName";
		private static final String LAST_NAME_PROPERTY = "lastName";
		private static final String EMAIL_ADDRESS_PROPERTY = "emailAddress";
		private static final String GRAVATAR_HASH_PROPERTY = "gravatarHash";
		private static final String USE_GRAVATAR_PROPERTY = "useGravatar";
		private static final String ALIASES_PROPERTY = "aliases";
		private static final String AUTHENTICATOR_PROPERTY = "authenticator";
		private static final String GROUP_IDS_PROPERTY = "groupIds";
		private static final String NEW_PASSWORD_PROPERTY = "newPassword";

		/**
		 * userName is public and the other fields are private, but the enclosing UserService reads
		 * all of them directly, as a nested class may.
		 */
		@JsonProperty(USERNAME_PROPERTY)
		public final String userName;
		@JsonProperty(FIRST_NAME_PROPERTY)
		private final String firstName;
		@JsonProperty(LAST_NAME_PROPERTY)
		private final String lastName;
		@JsonProperty(EMAIL_ADDRESS_PROPERTY)
		private final String emailAddress;
		/**
		 * Accepted from the body but replaced by updateGravatarHash in putUser before the user is
		 * stored.
		 */
		@JsonProperty(GRAVATAR_HASH_PROPERTY)
		@Nullable
		private final String gravatarHash;
		@JsonProperty(USE_GRAVATAR_PROPERTY)
		private final boolean useGravatar;
		@JsonProperty(ALIASES_PROPERTY)
		private final List<String> aliases;
		@JsonProperty(AUTHENTICATOR_PROPERTY)
		@Nullable
		private final String authenticator;
		@JsonProperty(GROUP_IDS_PROPERTY)
		private final Set<String> groupIds;

		/**
		 * The new password for the user. Contains the new password for
		 * editing/creating users.
		 */
		@JsonProperty(NEW_PASSWORD_PROPERTY)
		@Nullable
		private final String newPassword;

		/**
		 * Constructor with all properties of the User solmeRio Object. Includes
		 * the 'newPassword' property.
		 */
		@JsonCreator
		public UserData(@JsonProperty(USERNAME_PROPERTY) String userName,
				@JsonProperty(FIRST_NAME_PROPERTY) String firstName,
				@JsonProperty(LAST_NAME_PROPERTY) String lastName,
				@JsonProperty(EMAIL_ADDRESS_PROPERTY) String emailAddress,
				@JsonProperty(GRAVATAR_HASH_PROPERTY) String gravatarHash,
				@JsonProperty(USE_GRAVATAR_PROPERTY) boolean useGravatar,
				@JsonProperty(ALIASES_PROPERTY) List<String> aliases,
				@JsonProperty(AUTHENTICATOR_PROPERTY) String authenticator,
				@JsonProperty(GROUP_IDS_PROPERTY) Set<String> groupIds,
				@JsonProperty(NEW_PASSWORD_PROPERTY) String newPassword) {
			this.userName = userName;
			this.firstName = firstName;
			this.lastName = lastName;
			this.emailAddress = emailAddress;
			this.gravatarHash = gravatarHash;
			this.useGravatar = useGravatar;
			this.aliases = aliases;
			this.authenticator = authenticator;
			this.groupIds = groupIds;
			this.newPassword = newPassword;
		}
	}
}
