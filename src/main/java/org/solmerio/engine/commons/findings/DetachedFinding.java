/*
 * Holds one finding as reported, before it is tracked. Group, category, message and location come
 * from the public constructor, while type id, assessment and properties are set afterwards through
 * setters. The protected constructor leaves those four fields null for JSON to fill. The
 * assessment still starts as YELLOW and the properties as an empty map, because field initializers
 * run for both constructors.
 */
package org.solmerio.engine.commons.findings;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A finding as found by a check or an external tool, not yet tracked across commits: its group
 * and category, message, location, assessment and free properties.
 */
public class DetachedFinding {

	/** The finding group (e.g. the rule). */
	private String groupName;

	/** The finding category (e.g. the check or tool). */
	private String categoryName;

	/** The message. */
	private String message;

	/** The location. */
	private ElementLocation location;

	/** The id of the finding type, or null. */
	private String typeId;

	/** The assessment. */
	private ETrafficLightColor assessment = ETrafficLightColor.YELLOW;

	/** Further properties. */
	private Map<String, String> properties = new HashMap<>();

	/** Constructor for JSON. */
	protected DetachedFinding() {
		// set through fields
	}

	/** Constructor. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
	}

	/** Returns the group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the category. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the location as text. */
	public String getLocationString() {
		// Delegates to the location, so a TextRegionLocation yields text like path:3-7 and a plain
		// ElementLocation yields just the path. With no location set, this throws a
		// NullPointerException.
		return location.toLocationString();
	}

	/** Returns the id of the finding type, or null. */
	public String getTypeId() {
		return typeId;
	}

	/** Sets the id of the finding type. */
	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	/** Returns the assessment. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Sets the assessment. */
	public void setAssessment(ETrafficLightColor assessment) {
		this.assessment = assessment;
	}

	/** Returns the further properties. */
	public Map<String, String> getProperties() {
		return properties;
	}

	/** Sets a further property. */
	public void setProperty(String name, String value) {
		// Writes into the same map that getProperties returns, so setting one name twice keeps
		// only the last value.
		properties.put(name, value);
	}
}
