package org.solmerio.engine.service.authentication;

import java.util.Optional;

import javax.ws.rs.Path;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/**
 * Implements the service to manage users access-keys. Whenever an access-key
 * is created or removed, the access token cache is cleared.
 */
@Path("api/users/{user}/access-key")
public class AccessKeyService extends ApiBase implements AccessKeyServiceApi {

	/** {@inheritDoc} */
	@Override
	public String getAccessKey(String userName) throws StorageException {
		// A user without a stored key gets the empty string, never null.
		return Optional.ofNullable(getIndex().getValue(userName)).orElse("");
	}

	/** {@inheritDoc} */
	@Override
	public String createNewRandomAccessKey(String userName) throws StorageException {
		return createNewRandomAccessKey(userName, getIndex(), info.getMessageBroker());
	}
	
	/** Generates random access key and sets it in the index. */
	public static String createNewRandomAccessKey(String userName, AccessKeyIndex index,
			IMessageBroker messageBroker) throws StorageException {
		String newAccessKey = SecurityUtils.getRandomString(32);
		// This replaces any key the user already had, so the previous key stops matching.
		index.setValue(userName, newAccessKey);

		// The cache is cleared only after the index write, so no cached token outlives the key
		// change.
		AuthenticationRequestHandler.clearAccessTokenCache(messageBroker);

		return newAccessKey;
	}

	/** {@inheritDoc} */
	@Override
	public void removeAccessKey(String userName) throws StorageException {
		getIndex().removeValue(userName);

		// Same as on creation: the cache is cleared after the key is removed so cached tokens for
		// it are dropped.
		AuthenticationRequestHandler.clearAccessTokenCache(info.getMessageBroker());
	}

	/** Returns the access-key index for all users. */
	private AccessKeyIndex getIndex() throws StorageException {
		return openGlobalIndex(AccessKeyIndex.class, null);
	}

}
