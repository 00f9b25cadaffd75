/*
 * Fills connector options by reflection. getOptions and load both walk
 * ReflectionUtils.getAllFields and act only on fields marked ConfigExposed. load copies each
 * option's string value into its field, converting booleans and ints, and then calls init with the
 * context. validate is a separate step that contacts the external system, so load must come first.
 */
package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * A connector to an external system, loaded from a {@link ConnectorConfiguration}: its fields marked
 * {@link ConfigExposed} take the option values of the configuration.
 *
 * @param <S>
 *            the type of the system the connector opens (e.g. a repository)
 * @param <I>
 *            the type of the items it reads from there (e.g. branch names)
 * @param <E>
 *            the type of the enum that names the connector
 */
public abstract class ConnectorDescriptorBase<S, I, E extends Enum<E> & IConnectorEnum<E>> {

	/** The enum constant that names this connector. */
	public final E connectorEnum;

	/** Constructor. */
	protected ConnectorDescriptorBase(E connectorEnum) {
		this.connectorEnum = connectorEnum;
	}

	/** Returns the kind of the connector. */
	public abstract EConnectorType getConnectorType();

	/** Returns the name of the connector, which is its type in a connector configuration. */
	public String getName() {
		// The readable name of the enum constant is the name, for example "GitHub Issues" for
		// EIssueTracker.GITHUB.
		return connectorEnum.getReadableName();
	}

	/** Returns a description of the connector. */
	public abstract String getDescription();

	/** Returns the address of the web site of the system the connector reads from. */
	public abstract String getUrl();

	/** Returns the address of the logo of the system, relative to the server. */
	public String getLogoUrl() {
		// The enum constant's name is lowercased, so AZURE_DEVOPS_GIT gives
		// "images/connectors/azure_devops_git.svg".
		return "images/connectors/" + connectorEnum.name().toLowerCase() + ".svg";
	}

	/** Returns the options of the connector, in the order of its fields. */
	public List<ConfigOptionDescriptorBase> getOptions() {
		List<ConfigOptionDescriptorBase> options = new ArrayList<>();
		// The order follows getAllFields. load walks the fields the same way, so options are
		// listed and loaded in the same order.
		for (Field field : ReflectionUtils.getAllFields(getClass())) {
			ConfigExposed annotation = field.getAnnotation(ConfigExposed.class);
			if (annotation != null) {
				options.add(new ConfigOptionDescriptorBase(annotation));
			}
		}
		return options;
	}

	/**
	 * Sets the fields of the options from the configuration. Throws if a required option is missing or a value
	 * does not fit its field.
	 */
	public void load(ConnectorConfiguration configuration, ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		for (Field field : ReflectionUtils.getAllFields(getClass())) {
			ConfigExposed annotation = field.getAnnotation(ConfigExposed.class);
			if (annotation == null) {
				continue;
			}
			String value = configuration.getOptionValue(annotation.name());
			// Null and empty values are both treated as absent. A field that is absent and not
			// required keeps its initial value.
			if (value == null || value.isEmpty()) {
				if (annotation.required()) {
					throw new ProjectConfigurationException(
							"Option '" + annotation.name() + "' of connector '" + getName() + "' is required.");
				}
				continue;
			}
			setField(field, value);
		}
		// init runs only after every option has been set, and it does not run if a required option
		// was missing or a value was invalid.
		init(context);
	}

	/** Sets the field to the value, converted to the field's type. */
	private void setField(Field field, String value) throws ProjectConfigurationException {
		// Options may be private fields of subclasses, so access has to be opened before writing
		// to them.
		field.setAccessible(true);
		try {
			// Only primitive boolean and int fields are converted. parseBoolean never fails:
			// "TRUE" gives true, while "yes" gives false with no error. parseInt rejects "12a",
			// which is reported as an invalid value.
			if (field.getType() == boolean.class) {
				field.setBoolean(this, Boolean.parseBoolean(value));
			} else if (field.getType() == int.class) {
				field.setInt(this, Integer.parseInt(value));
			} else {
				// Every other field type receives the raw string, so this branch is meant for
				// String fields.
				field.set(this, value);
			}
		} catch (NumberFormatException | IllegalAccessException e) {
			throw new ProjectConfigurationException("Invalid value '" + value + "' for option '"
					+ field.getAnnotation(ConfigExposed.class).name() + "' of connector '" + getName() + "'.", e);
		}
	}

	/** Called after the options are set, e.g. to look up stored credentials. */
	protected abstract void init(ConfigurationInitializationContext context) throws ProjectConfigurationException;

	/** Checks that the external system can be reached with the options; throws if not. */
	public abstract void validate() throws ProjectConfigurationException;
}
