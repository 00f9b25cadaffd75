package com.melnevo.service.roles;

import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.SubjectRoleAssignments;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Service for managing subject role assignments. */
@Path("api/subject-role-assignments")
public class SubjectRoleAssignmentsService extends ApiBase {

	/** Return all role assignments for all groups and users. */
	@GET
	@Operation(summary =
			"Get all role assignments for all groups and users (and assigned groups).", description =
			"Returns a list of all subject role assignments.", tags = {
			"Permission"})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	public List<List<SubjectRoleAssignments>> getAllSubjectRoleAssignments()
			throws StorageException {
		// The result holds users first and then visible groups, with one inner list of assignments
		// per subject.
		List<ISubject> subjects = getAllVisibleSubjects();
		List<List<SubjectRoleAssignments>> result = new ArrayList<>();
		for (ISubject subject : subjects) {
			List<ISubject> toCheck;
			// A user's inner list covers the user and all of its groups. A group's list covers
			// only the group itself.
			if (subject.getSubjectType() == ESubjectType.USER) {
				toCheck = determineSubjectsForUser((User) subject);
			} else {
				toCheck = Arrays.asList(subject);
			}
			result.add(determineSubjectRoleAssignments(toCheck));
		}
		return result;
	}

	/**
	 * Returns the role assignments the caller has enough permissions to know
	 * all the relevant roles.
	 */
	@GET
	@Path("/{subjectType}/{subjectId}")
	@Operation(summary = "Get subject role assignments for a specific subject.", description =
			"Returns a list of subject role assignments for a specific subject.", tags = {
			"Permission"})
	@RequiresNoPermission(description =
			"We have to do the permission check by hand as the needed permissions to " +
					"display the own subject role assignments differ from the ones needed to " +
					"view someone elses subject role assignments.")
	public List<SubjectRoleAssignments> getSubjectRoleAssignments(@PathParam("subjectId") String subjectId,
			@PathParam("subjectType") String subjectType) throws StorageException, BadRequestException,
			UnauthorizedException {
		// This is decided before the subject lookup. The caller's own id needs only VIEW, and any
		// other id needs EDIT.
		EBasicPermission permissionToCheck = determinePermissionToCheck(subjectId);
		List<ISubject> subjects = determineSubjects(subjectId, subjectType);
		if (subjects.isEmpty()) {
			throw new BadRequestException("Unknown subject '" + subjectId + "'");
		}
		// Only the first subject is checked. For a user, that is the user itself, because
		// determineSubjectsForUser adds it before its groups.
		checkPermissions(subjects.get(0), permissionToCheck);
		return determineSubjectRoleAssignments(subjects);
	}

	/**
	 * Determines the permission needed to see the subject role assignments of
	 * the given subject: viewing suffices for the caller's own ones.
	 */
	private EBasicPermission determinePermissionToCheck(String subjectId) {
		// The permission check is done manually instead of via annotation
		// because of the special case where the subject is the target of the
		// subject role assignment request.
		if (getUser().getSubjectId().equals(subjectId)) {
			return EBasicPermission.VIEW;
		}
		return EBasicPermission.EDIT;
	}

	/** Checks if the caller has the needed permissions to see the roles. */
	private void checkPermissions(ISubject subject, EBasicPermission permissionToCheck)
			throws UnauthorizedException {
		if (subject.getSubjectType() == ESubjectType.USER) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, subject.getSubjectId(),
					permissionToCheck);
		} else if (subject.getSubjectType() == ESubjectType.GROUP) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, subject.getSubjectId(),
					permissionToCheck);
		} else {
			// Subject types other than USER and GROUP fail the assertion.
			CCSMAssert.fail("Unsupported subject type: " + subject.getSubjectType().readableName);
		}
	}

	/**
	 * Returns the list of subjects that must be checked. For users, the list
	 * contains the user itself and all its groups.
	 */
	private List<ISubject> determineSubjects(String subjectId, String subjectType)
			throws StorageException {
		CCSMAssert.isNotEmpty(subjectId, "Parameter 'subjectId' must not be empty");
		CCSMAssert.isNotEmpty(subjectType, "Parameter 'subjectType' must not be empty");
		// Any subjectType other than the user's readable name is looked up as a group.
		if (subjectType.equals(ESubjectType.USER.readableName)) {
			UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
			User user = userIndex.getValue(subjectId);
			// An unknown id fails the assertion here, so the caller never receives an empty list
			// from this method.
			CCSMAssert.isNotNull(user, "No user named '" + subjectId + "' found.");
			return determineSubjectsForUser(user);
		} else {
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
			UserGroup group = groupIndex.getValue(subjectId);
			CCSMAssert.isNotNull(group, "No group named '" + subjectId + "' found.");
			return Arrays.asList(group);
		}
	}

	/** Get all subjects that can be seen by the requester. */
	private List<ISubject> getAllVisibleSubjects() throws StorageException {
		List<ISubject> subjects = new ArrayList<>();
		// The order is all visible users followed by all visible groups, and
		// getAllSubjectRoleAssignments returns its lists in this order.
		subjects.addAll(getUserList());
		subjects.addAll(PermissionFilterUtils
				.getVisibleGroups(getPermissions(), openGlobalIndex(UserGroupIndex.class, null)));
		return subjects;
	}

	/** Return all users the caller can see. */
	private List<User> getUserList() throws StorageException {
		List<User> users = PermissionFilterUtils
				.getVisibleUsers(getPermissions(), openGlobalIndex(UserIndex.class, null));
		for (User user : users) {
			// The result of sanitizeUser is not used, so the list returned holds the same user
			// objects that were passed to it.
			UserUtils.sanitizeUser(user);
		}
		return users;
	}

	/** Returns a list containing the user itself and all its groups. */
	private List<ISubject> determineSubjectsForUser(User user) throws StorageException {
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		List<ISubject> subjects = new ArrayList<>();
		// The user must stay at index 0, because getSubjectRoleAssignments checks permissions on
		// the first subject only.
		subjects.add(user);
		subjects.addAll(groupIndex.getGroupsForUser(user));
		return subjects;
	}

	/** Return all role assignments for all subjects. */
	private List<SubjectRoleAssignments> determineSubjectRoleAssignments(List<ISubject> subjects)
			throws StorageException {
		// An empty list fails the assertion. The callers always pass at least the subject itself.
		CCSMAssert.isNotEmpty(subjects, "Parameter 'subjects' must not be empty");
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		return permissionIndex.getSubjectRoleAssignments(subjects);
	}

}
