package com.melnevo.service.project;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Base class for configuration services. Performs validation of the configured elements.
 */
public abstract class ConfigurationServiceBase<T extends NamedConfigurableObjectBase>
		extends ValueIndexListServiceBase<T> {

	/** {@inheritDoc} */
	@Override
	protected void updateElement(T currentElement, T newElement) throws StorageException {
		// Validation runs before the update is stored, so an invalid element throws and nothing is
		// written.
		validateElement(newElement, getServiceInfo().getSpecificationLoader());

		super.updateElement(currentElement, newElement);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElementAndPermissions(T newValue) throws UnauthorizedException, StorageException {
		// Validation runs before the element and its permissions are created, so an invalid
		// element creates neither.
		validateElement(newValue, getServiceInfo().getSpecificationLoader());
		super.createElementAndPermissions(newValue);
	}

	/**
	 * Validates the element, others may be checked (be careful with that). The method may throw an exception if the
	 * element is invalid.
	 */
	protected abstract void validateElement(T element, SpecificationLoader initializableOnlyLoader)
			throws StorageException;
}
