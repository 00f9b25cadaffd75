/*
 * Presents one ConfigExposed annotation as an option description.
 * ConnectorDescriptorBase.getOptions creates one of these for each annotated field, and every
 * getter reads the annotation directly.
 */
package org.solmerio.engine.index.configuration.model;

import java.util.Comparator;

/** Describes an option of a connector: its name, description, visibility and whether it is required. */
public class ConfigOptionDescriptorBase {

	/** The annotation the option is made from. */
	private final ConfigExposed annotation;

	/** Constructor. */
	public ConfigOptionDescriptorBase(ConfigExposed annotation) {
		// The annotation is held as given, and each getter reads it again on every call.
		this.annotation = annotation;
	}

	/** Returns the name. */
	public String getName() {
		return annotation.name();
	}

	/** Returns the description. */
	public String getDescription() {
		return annotation.description();
	}

	/** Returns whether the option must be given. */
	public boolean isRequired() {
		return annotation.required();
	}

	/** Returns the visibility. */
	public EConfigVisibility getVisibility() {
		return annotation.visibility();
	}

	/** Returns a comparator that orders the options by visibility, keeping the order within one visibility. */
	public static Comparator<ConfigOptionDescriptorBase> getByVisibilityComparator() {
		// Visibilities compare in declaration order: VISIBLE, then ADVANCED, then EXPERIMENTAL.
		// Options with the same visibility compare as equal, so their field order survives only a
		// stable sort such as List.sort.
		return Comparator.comparing(ConfigOptionDescriptorBase::getVisibility);
	}
}
