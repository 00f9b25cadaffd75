package com.melnevo.service.permissions;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;

import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionFilter;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/** Returns the entities the user of a request may view. */
public class PermissionFilterUtils {

	/** Returns the users the user may view. */
	public static List<User> getVisibleUsers(ServicePermissions permissions, UserIndex userIndex)
			throws StorageException {
		return new PermissionFilter<>(permissions.getPermissionLookup(EBasicPermissionScope.USERS),
				User::getUsername, EBasicPermission.VIEW).filter(userIndex.getAllEntries().extractSecondList());
	}

	/** Returns the groups the user may view. */
	public static List<UserGroup> getVisibleGroups(ServicePermissions permissions, UserGroupIndex groupIndex)
			throws StorageException {
		return new PermissionFilter<>(permissions.getPermissionLookup(EBasicPermissionScope.GROUPS),
				UserGroup::getName, EBasicPermission.VIEW).filter(groupIndex.getAllEntries().extractSecondList());
	}

	/** Returns the stored credentials the user may view. */
	public static List<ExternalCredentials> getVisibleExternalCredentials(ServicePermissions permissions,
			ExternalCredentialsIndex index) throws StorageException {
		return new PermissionFilter<ExternalCredentials, EBasicPermission>(
				permissions.getPermissionLookup(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS),
				credentials -> credentials.credentialsName, EBasicPermission.VIEW)
				.filter(index.getAllExternalCredentials());
	}

	/** Returns the analysis profiles the user may view. */
	public static List<AnalysisProfile> getVisibleAnalysisProfiles(ServicePermissions permissions,
			AnalysisProfileIndex index) throws StorageException {
		return new PermissionFilter<>(permissions.getPermissionLookup(EBasicPermissionScope.ANALYSIS_PROFILES),
				AnalysisProfile::getName, EBasicPermission.VIEW).filter(index.getAllEntries().extractSecondList());
	}

	/** Returns the quality reports the user may view. */
	public static List<QualityReport> getVisibleQualityReports(ServicePermissions permissions,
			QualityReportsIndex index) throws StorageException {
		return new PermissionFilter<QualityReport, EBasicPermission>(
				permissions.getPermissionLookup(EBasicPermissionScope.REPORTS),
				report -> report.getMetaInfo().getId(), EBasicPermission.VIEW)
				.filter(index.getQualityReports().extractSecondList());
	}
}
