package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** An option whose validation also reads stored data. */
public interface IOptionWithStorageAwareValidation extends IOption {

	/** Returns null if the option is valid with respect to the stored data, else what is wrong. */
	String validate(ISolmeRioServiceInfo serviceInfo) throws StorageException;
}
