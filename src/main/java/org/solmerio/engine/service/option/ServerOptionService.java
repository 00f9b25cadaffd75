/*
 * Serves the server-wide options through the generic option service base, backed by the server
 * option registry and the global server option index. Schema, read and write access all require
 * the global permission to edit server options. Read and write access also require the category to
 * be exactly "server". The category is checked first, so a request with another category fails
 * before any permission check. A successful write check returns an empty list.
 */
package org.solmerio.engine.service.option;

import java.util.List;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides a web-interface for the server options. Access requires the global
 * permission to edit server options.
 */
@ASolmeRioService(id = "options", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Exposes the server settings as IOptions. The category for this option service must "
		+ "be 'server'.")
@ASolmeRioServiceParameterDoc(name = ServerOptionService.IGNORE_CONFLICTS_WITH_PROJECT_OPTION_NAME, required = false, description = "Project that will be ignored when checking whether an "
		+ "account can be edited. Defaults to null. Can be disabled completely "
		+ "(i.e. ignore all projects) using the value "
		+ ServerOptionService.DISABLE_PROJECT_CONFLICT_CHECK)
public class ServerOptionService extends OptionServiceBase {

	/** Name of the option to ignore a project. */
	/* package */static final String IGNORE_CONFLICTS_WITH_PROJECT_OPTION_NAME = "ignoreConflictsWithProject";

	/**
	 * Disable value for option {@value #IGNORE_CONFLICTS_WITH_PROJECT_OPTION_NAME}.
	 */
	/* package */static final String DISABLE_PROJECT_CONFLICT_CHECK = "##disable##";

	/** Constructor */
	public ServerOptionService() {
		// The base class is handed the shared registry instance from getInstance rather than a
		// newly built registry.
		super(ServerOptionRegistry.getInstance());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query) throws ServiceException {
		// The schema check has no category to validate, so it only checks the global permission; a
		// user without that permission gets the exception thrown by checkGlobalPermission.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkReadPermissionsAndPreconditions(String optionCategory, HttpQuery query, String optionName)
			throws ServiceException {
		// Category comes first: a call with category "project" throws InternalServiceException
		// with a message ending in "but was: project", whatever the caller's permissions are.
		checkCategory(optionCategory);
		checkAccessibility();
	}

	/**
	 * Checks if the server options can be edited at all
	 */
	private void checkAccessibility() throws UnauthorizedException {
		// Shared by the read and write checks so that both apply the same global permission as the
		// schema check.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);
	}

	/** Checks if the category is valid */
	private static void checkCategory(String optionCategory) throws InternalServiceException {
		// The comparison is exact and case-sensitive, so "Server" is rejected; a null category
		// throws NullPointerException here instead of the service exception.
		if (!optionCategory.equals("server")) {
			throw new InternalServiceException(
					"Invalid category name given. Expected: server, but was: " +
							optionCategory);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> checkWritePermissionsAndPreconditions(String optionCategory, HttpQuery query,
			String optionName) throws ServiceException {
		checkCategory(optionCategory);
		checkAccessibility();
		// Reached only when both checks passed, and the result is then always an empty list.
		return CollectionUtils.emptyList();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Opens the global index.
	 */
	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		// Every call opens the same index type, ServerOptionIndex, through the global index lookup
		// of the base class.
		return openGlobalIndex(ServerOptionIndex.class, null);
	}
}
