/*
 * Exposes one user's settings as options through OptionServiceBase, with UserOptionRegistry
 * supplying the schema and the global UserOptionIndex serving as storage. The prefix of each
 * request is the name of the edited user. Reads and writes first look that user up in the global
 * UserIndex and then check the current user's right to read or edit that user's options. Viewing
 * the schema needs no check.
 */
package com.melnevo.service.user;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;

import java.util.List;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for managing an {@link UserOptionIndex}.
 */
@ASolmeRioService(id = "user-options", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Exposes the user settings as IOptions. The prefix for this option"
		+ " service is the name of the edited user.")
public class UserOptionService extends OptionServiceBase {

	/** Constructor */
	public UserOptionService() {
		super(UserOptionRegistry.getInstance());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query) {
		// no special permissions required to only view the schema.
	}

	/** {@inheritDoc} */
	@Override
	protected void checkReadPermissionsAndPreconditions(String prefix, HttpQuery query, String optionName)
			throws StorageException, ServiceException {
		// The user lookup runs before the permission check, so an unknown name gives a not-found
		// error rather than an authorization error.
		User user = getAndCheckUser(prefix);
		getPermissions().checkReadUserOptions(getUser(), user);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> checkWritePermissionsAndPreconditions(String prefix, HttpQuery query, String optionName)
			throws ServiceException, StorageException {

		User user = getAndCheckUser(prefix);
		getPermissions().checkUserEdit(getUser(), user);

		// Once the edit check passes, an empty list is handed back to the base class.
		return CollectionUtils.emptyList();
	}

	/** Get and check that the user exists. */
	private User getAndCheckUser(String username) throws StorageException, ServiceNotFoundException {
		// Opens the global user index on every call and treats a null lookup result as an unknown
		// user.
		UserIndex index = openGlobalIndex(UserIndex.class, null);
		User user = index.getValue(username);
		if (user == null) {
			throw new ServiceNotFoundException("No such user: " + username);
		}
		return user;
	}

	/** {@inheritDoc} */
	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		return openGlobalIndex(UserOptionIndex.class, null);
	}
}
