package org.solmerio.engine.service.option;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.OptionDescriptor;
import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.PasswordOptionUtils;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for {@link ISolmeRioService}s that manage a global or project
 * specific option registry.
 */
@ASolmeRioServiceDoc(description = "Manages a set of options.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<OptionDescriptor>|Map<String, IOption>|IOption", description = "If no target is given, returns the option schema "
				+ "in the form of a list of option descriptors. If a target is given, it's first component "
				+ "(separated by ':') is treated as a category and a container of stored IOptions for that "
				+ "container is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "the string 'success' or a message describing the error", description = "Sets the IOption that was given in the request body for the category given as the request target."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "the string 'success'", description = "Removes an IOption for the category given as the request target.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "name", methods = EHttpMethod.GET, required = false, description = "If given, causes the service "
				+ "to return only the IOption stored under the given option name. For multi options, a "
				+ "selector part must be given in order to retrieve one entry from the option set. If an "
				+ "unknown selector part is given, the default for that option is returned. If only the "
				+ "multipart option name is given, null is returned."),
		@ASolmeRioServiceParameterDoc(name = "name", methods = { EHttpMethod.PUT, EHttpMethod.DELETE }, required = true, description = "The name of the option to modify."),
		@ASolmeRioServiceParameterDoc(name = "saveIfValidationFails", methods = EHttpMethod.PUT, required = false, description = "If false, values of settings are not saved when "
				+ "validation fails, otherwise, validation process is by-passed and settings are saved anyway. Defaults to false.") })
public abstract class OptionServiceBase extends SolmeRioServiceBase {

	/** the name of the request parameter holding the option name. */
	protected static final String NAME_PARAMETER = "name";

	/** the name of the request parameter holding the save option since validation. */
	protected static final String SAVING_BEHAVIOUR_PARAMETER = "saveIfValidationFails";

	/** The option registry of this instance. */
	private final OptionRegistryBase registry;

	/** Constructor. */
	public OptionServiceBase(OptionRegistryBase registry) {
		this.registry = registry;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// A trailing slash is dropped, so "foo/" and "foo" address the same category. An empty
		// target yields an empty category, which GET treats as a schema request.
		String optionCategory = StringUtils.stripSuffix(query.getTarget(), "/");
		return process(query, optionCategory);
	}

	/**
	 * Processes the given query based on the information given in the parameters
	 * and returns the result.
	 */
	protected HttpResult process(HttpQuery query, String optionCategory) throws StorageException, ServiceException {
		String optionName = query.getStringParameter(NAME_PARAMETER);
		// The flag is read for every method, but GET never uses it.
		boolean saveIfValidationFails = query.getBooleanParameter(SAVING_BEHAVIOUR_PARAMETER);
		// The index is opened before dispatch, so even an unsupported method opens it before
		// failing below.
		OptionIndexBase index = openOptionIndex();
		switch (query.getMethod()) {
		case GET:
			return processGet(query, optionCategory, optionName, index);
		case PUT:
			return processPut(query, optionCategory, optionName, saveIfValidationFails, index);
		case DELETE:
			// This check throws on an empty category or a missing name before anything is removed.
			List<String> deleteValidationErrors = checkModificationParameters(query, optionCategory, optionName);
			// Validation errors from the write check block the deletion and are returned in place
			// of the success result, unless the caller asked to save regardless.
			if (!saveIfValidationFails) {
				if (!deleteValidationErrors.isEmpty()) {
					return serializeObjectToHttp(deleteValidationErrors, query);
				}
			}
			return deleteOption(optionCategory, optionName, index);
		}
		// Reached for every method other than GET, PUT and DELETE.
		throw new MethodNotSupportedException(query);
	}

	/**
	 * Processes put requests.
	 */
	protected HttpResult processPut(HttpQuery query, String optionCategory, String optionName,
			boolean saveIfValidationFails, OptionIndexBase index) throws ServiceException, StorageException {
		// Runs before the name is split, so an empty category or a null name fails with an
		// InternalServiceException first.
		List<String> validationErrors = checkModificationParameters(query, optionCategory, optionName);
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		// Only the name part, without the selector, identifies the descriptor. An unknown name is
		// a bad request.
		OptionDescriptor descriptor = registry.getOptionDescriptor(optionNameAndSelector.getFirst());
		if (descriptor == null) {
			throw new BadRequestException("No descriptor for option " + optionNameAndSelector.getFirst() + " found!");
		}
		// existingOption stays null when nothing is stored. It is used both to restore masked
		// passwords and to detect whether anything changed.
		IOption existingOption = null;
		if (registry.containsOptionValue(optionCategory, optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), index)) {
			existingOption = registry.getOption(optionCategory, optionNameAndSelector.getFirst(),
					optionNameAndSelector.getSecond(), descriptor.getOptionClass(), index);
		}
		try {
			IOption newOption = parseOption(saveIfValidationFails, query, descriptor, existingOption);
			// Old and new values are compared by their JSON form. Putting back an identical value
			// writes nothing and returns success, even when the write check reported validation
			// errors.
			if (!JsonUtils.serializeToJSON(newOption).equals(JsonUtils.serializeToJSON(existingOption))) {
				// Validation errors only block a real change, and only when saving despite failed
				// validation was not requested.
				if (!saveIfValidationFails) {
					if (!validationErrors.isEmpty()) {
						return serializeObjectToHttp(validationErrors, query);
					}
				}
				registry.putOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(),
						newOption, index);
			}
		} catch (OptionParsingException e) {
			// Parse and validation failures are returned as a plain-text message instead of being
			// thrown, as the PUT documentation describes.
			return new HttpResult(EMimeType.PLAIN, e.getMessage());
		}

		return createSuccessResult();
	}

	/**
	 * @return the option index for the given request.
	 * @throws StorageException
	 */
	protected abstract OptionIndexBase openOptionIndex() throws StorageException;

	/**
	 * Processes the given query for a GET method.
	 *
	 * @param optionCategory
	 *            The option category to query
	 * @param optionName
	 *            The option name to query or null if all options should be
	 *            queried.
	 */
	private HttpResult processGet(HttpQuery query, String optionCategory, String optionName, OptionIndexBase index)
			throws StorageException, ServiceException {
		// With no category there are no stored values to read, so only the schema permission check
		// applies.
		if (optionCategory.isEmpty()) {
			return getOptionsSchema(query);
		}
		// Read permissions are checked before any stored value is loaded, for both the
		// single-option and the whole-category case.
		checkReadPermissionsAndPreconditions(optionCategory, query, optionName);
		if (optionName != null) {
			return serializeObjectToHttp(getSingleOption(optionCategory, optionName, index, registry), query);
		}
		return getOptions(optionCategory, query, index);
	}

	/**
	 * Returns the http result for a schema query.
	 */
	private HttpResult getOptionsSchema(HttpQuery query) throws StorageException, ServiceException {
		checkSchemaPermissionsAndPreconditions(query);
		return serializeObjectToHttp(registry.getOptionDescriptors(), query);
	}

	/**
	 * Throws a {@link ServiceException} is the authentication/authorization
	 * preconditions for this operation are not met.
	 */
	protected abstract void checkSchemaPermissionsAndPreconditions(HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Throws a {@link ServiceException} is the authentication/authorization
	 * preconditions for this operation are not met.
	 */
	protected abstract void checkReadPermissionsAndPreconditions(String optionCategory, HttpQuery query,
			String optionName) throws ServiceException, StorageException;

	/**
	 * Returns the option with the given name from the registry.
	 */
	public static IOption getSingleOption(String optionCategory, String optionName, OptionIndexBase index,
			OptionRegistryBase registry) throws StorageException, ServiceException {
		// This is static so callers without a service instance can use it. The returned option
		// always has its passwords masked.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		OptionDescriptor descriptor = registry.getOptionDescriptor(optionNameAndSelector.getFirst());
		if (descriptor == null) {
			throw new ServiceNotFoundException("Unknown option name: " + optionNameAndSelector.getFirst());
		}

		IOption option = registry.getOption(optionCategory, optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), descriptor.getOptionClass(), index);

		// mask passwords
		PasswordOptionUtils.maskPasswords(option);

		return option;
	}

	/** Returns all options of the given category. */
	private HttpResult getOptions(String optionCategory, HttpQuery query, OptionIndexBase index)
			throws StorageException {
		// Every option is masked before serialization so that stored passwords never reach the
		// response.
		Map<String, IOption> options = registry.getOptions(optionCategory, index);
		// mask passwords
		for (IOption option : options.values()) {
			PasswordOptionUtils.maskPasswords(option);
		}
		return serializeObjectToHttp(options, query);
	}

	/**
	 * Checks whether the given query is a valid request to change an option and
	 * returns the validation errors reported by the write permission checks.
	 */
	protected List<String> checkModificationParameters(HttpQuery query, String optionCategory, String optionName)
			throws InternalServiceException, ServiceException, StorageException {
		// A missing category or name is reported as an internal error, not a bad request.
		if (optionCategory.isEmpty()) {
			throw new InternalServiceException("No valid option category given.");
		}
		if (optionName == null) {
			throw new InternalServiceException("No option name given.");
		}

		return checkWritePermissionsAndPreconditions(optionCategory, query, optionName);
	}

	/**
	 * Throws a {@link ServiceException} is the authentication/authorization
	 * preconditions for this operation are not met.
	 *
	 * @return a list of validation errors, if permissions checked by service
	 *         require settings to be unmasking prior to modification
	 */
	protected abstract List<String> checkWritePermissionsAndPreconditions(String optionCategory, HttpQuery query,
			String optionName) throws ServiceException, StorageException;

	/** Parses an option to change from the HTTP request. */
	private IOption parseOption(boolean saveIfValidationFails, HttpQuery query, OptionDescriptor descriptor,
			IOption existingOption) throws OptionParsingException, StorageException {
		IOption option;
		try {
			// A ServiceException from deserialization is wrapped so that processPut turns its
			// message into the plain-text result.
			option = parseObjectFromHttp(query, descriptor.getOptionClass());
		} catch (ServiceException e) {
			throw new OptionParsingException("Could not process option: " + e.getMessage(), e);
		}

		// Schedule options are checked even when saveIfValidationFails is set; only the validation
		// below is skipped by that flag.
		String scheduleParsingError = ScheduleOptionUtils.validateScheduleOptions(option);
		if (scheduleParsingError != null) {
			throw new OptionParsingException(scheduleParsingError);
		}

		// unmask passwords
		PasswordOptionUtils.unmaskPasswords(option, existingOption);

		// Validation runs after unmasking, so it sees the stored password values instead of the
		// mask placeholders.
		if (!saveIfValidationFails) {
			String validationError = option.validate();
			// The storage-aware check runs only when plain validation passed, so at most one error
			// message is reported.
			if (validationError == null && option instanceof IOptionWithStorageAwareValidation) {
				validationError = ((IOptionWithStorageAwareValidation) option).validate(getServiceInfo());
			}

			if (validationError != null) {
				throw new OptionParsingException("Invalid option value: " + validationError);
			}
		}

		return option;
	}

	/**
	 * Removes the given option from the given category and returns an HTTP result.
	 */
	private HttpResult deleteOption(String optionCategory, String optionName, OptionIndexBase index)
			throws StorageException {
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		return removeOptionFromRegistry(optionCategory, optionNameAndSelector, index);
	}

	/**
	 * Remove the given option from the registry
	 *
	 * @return SUCCESS result.
	 */
	private HttpResult removeOptionFromRegistry(String optionCategory,
			ImmutablePair<String, String> optionNameAndSelector, OptionIndexBase index) throws StorageException {
		registry.removeOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(),
				index);
		return createSuccessResult();
	}

	/** An exception indicating a parsing error of an option. */
	private static class OptionParsingException extends Exception {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** Constructor */
		public OptionParsingException(String message) {
			super(message);
		}

		/** Constructor */
		public OptionParsingException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
