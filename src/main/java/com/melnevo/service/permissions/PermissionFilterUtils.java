package com.melnevo.service.permissions;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/** Filters stored elements down to those the user may view. */
public class PermissionFilterUtils {

	/** Returns the stored credentials the user may view. */
	public static List<ExternalCredentials> getVisibleExternalCredentials(ServicePermissions permissions,
			ExternalCredentialsIndex index) throws StorageException {
		List<ExternalCredentials> result = new ArrayList<>();
		for (ExternalCredentials credentials : index.getAllExternalCredentials()) {
			if (mayView(permissions, EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, credentials.credentialsName)) {
				result.add(credentials);
			}
		}
		return result;
	}

	/** Returns the analysis profiles the user may view. */
	public static List<AnalysisProfile> getVisibleAnalysisProfiles(ServicePermissions permissions,
			AnalysisProfileIndex index) throws StorageException {
		List<AnalysisProfile> result = new ArrayList<>();
		for (AnalysisProfile profile : index.getAllEntries().extractSecondList()) {
			if (mayView(permissions, EBasicPermissionScope.ANALYSIS_PROFILES, profile.getName())) {
				result.add(profile);
			}
		}
		return result;
	}

	/** Returns the stored metric threshold configurations the user may view. */
	public static List<MetricThresholdConfiguration> getVisibleMetricThresholdConfigurations(
			ServicePermissions permissions, MetricThresholdConfigurationIndex index) throws StorageException {
		List<MetricThresholdConfiguration> result = new ArrayList<>();
		for (MetricThresholdConfiguration configuration : index.getAllEntries().extractSecondList()) {
			if (mayView(permissions, EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, configuration.getName())) {
				result.add(configuration);
			}
		}
		return result;
	}

	/** Returns whether the user holds the view permission on the entity. */
	private static boolean mayView(ServicePermissions permissions, EBasicPermissionScope scope, String entityId)
			throws StorageException {
		try {
			permissions.checkBasicPermission(scope, entityId, EBasicPermission.VIEW);
			return true;
		} catch (UnauthorizedException e) {
			return false;
		}
	}
}
