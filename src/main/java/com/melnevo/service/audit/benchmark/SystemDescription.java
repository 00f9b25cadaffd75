/*
 * Holds a system's name, company, version, date, domain and tags as SystemDescriptionReader fills
 * them in; it only stores these values and returns them.
 */
package com.melnevo.service.audit.benchmark;

import java.util.Date;
import java.util.Map;

/** The meta-data of an analysed software system, as read from its meta-data file. */
public class SystemDescription {

	/** The name of the system. */
	private final String name;

	/** The company that developed the system. */
	private final String company;

	/** The analysed version. */
	private final String version;

	/** The date of the meta-data, or null. */
	private final Date date;

	/** The domain of the system. */
	private final String domain;

	/** The tags (e.g. "open-source" to "yes"). */
	private final Map<String, String> tags;

	/** Constructor. */
	public SystemDescription(String name, String company, String version, Date date, String domain,
			Map<String, String> tags) {
		this.name = name;
		this.company = company;
		this.version = version;
		this.date = date;
		this.domain = domain;
		// The map is kept exactly as passed in, so later changes the caller makes to it show in
		// getTags.
		this.tags = tags;
	}

	/** Returns the name of the system. */
	public String getName() {
		return name;
	}

	/** Returns the company that developed the system. */
	public String getCompany() {
		return company;
	}

	/** Returns the analysed version. */
	public String getVersion() {
		return version;
	}

	/** Returns the date of the meta-data, or null. */
	public Date getDate() {
		return date;
	}

	/** Returns the domain of the system. */
	public String getDomain() {
		return domain;
	}

	/** Returns the tags. */
	public Map<String, String> getTags() {
		// Returns that same map, so callers can change the description's tags through it.
		return tags;
	}
}
