/*
 * Locates a finding at a whole file by its uniform path, and is the base of the region location.
 * The Jackson annotations write a type property, element or text-region, that picks the class when
 * reading; JSON without that property becomes a plain ElementLocation.
 */
package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The location of a finding: a whole element (file) given by its uniform path. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ElementLocation.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = ElementLocation.class, name = "element"),
		@JsonSubTypes.Type(value = TextRegionLocation.class, name = "text-region") })
public class ElementLocation {

	/** The uniform path of the element. */
	private String uniformPath;

	/** Constructor for JSON. */
	protected ElementLocation() {
		// set through fields
	}

	/** Constructor. */
	public ElementLocation(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the location as text, as shown in finding lists. */
	public String toLocationString() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Goes through toLocationString, so subclasses that override it print the same way in
		// logs.
		return toLocationString();
	}
}
