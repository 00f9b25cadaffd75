// Stand-in for the check framework's description of a check (see CheckRegistry).
package eu.cqse.check.framework.core;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

/** The description of a check: its name, what it finds, its group, its languages and the class that runs it. */
public class CheckInfo {

	/** The name. */
	private final String name;

	/** The description. */
	private final String description;

	/** The name of the analysis group the findings of the check belong to. */
	private final String groupName;

	/** The languages the check analyzes. */
	private final Set<ELanguage> supportedLanguages;

	/** The name of the class that runs the check. */
	private final String checkClassName;

	/** Constructor. */
	public CheckInfo(String name, String description, String groupName, Set<ELanguage> supportedLanguages,
			String checkClassName) {
		this.name = name;
		this.description = description;
		this.groupName = groupName;
		this.supportedLanguages = supportedLanguages;
		this.checkClassName = checkClassName;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the name of the analysis group the findings of the check belong to. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the languages the check analyzes. */
	public Set<ELanguage> getSupportedLanguages() {
		return supportedLanguages;
	}

	/** Returns the name of the class that runs the check. */
	public String getCheckClassName() {
		return checkClassName;
	}
}
