/*
 * Holds one server user as read from and written to JSON. The user name, first and last name and
 * e-mail are fixed at construction, while login data, aliases, Gravatar settings, group names and
 * extra details change through setters. As an ISubject the user is identified by the user name
 * with type USER. getFullName and toWebUIString build display text from the names and fall back to
 * the user name when neither name is set.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;

/** A user of the server. */
public class User implements ISubject {

	/** The user name, which identifies the user. */
	@JsonProperty("username")
	private final String username;

	/** The first name. */
	@JsonProperty("firstName")
	private final String firstName;

	/** The last name. */
	@JsonProperty("lastName")
	private final String lastName;

	/** The e-mail address. */
	@JsonProperty("emailAddress")
	private final String emailAddress;

	/** How the user logs in, e.g. a password hash; see AuthenticationManager. */
	@JsonProperty("authenticator")
	private String authenticator;

	/** Other names of the user, e.g. in version control systems. */
	@JsonProperty("aliases")
	private List<String> aliases = new ArrayList<>();

	/** The hash of the e-mail address for Gravatar. */
	@JsonProperty("gravatarHash")
	private String gravatarHash;

	/** Whether the user's image comes from Gravatar. */
	@JsonProperty("useGravatar")
	private boolean usesGravatar;

	/** The names of the groups of the user. */
	@JsonProperty("groupIds")
	private Set<String> groupIds = new HashSet<>();

	/** Further details, e.g. from an identity provider; not editable through the REST API. */
	@JsonProperty("additionalDetailsMap")
	private Map<String, String> additionalDetailsMap = new HashMap<>();

	/** Constructor. */
	@JsonCreator
	public User(@JsonProperty("username") String username, @JsonProperty("firstName") String firstName,
			@JsonProperty("lastName") String lastName, @JsonProperty("emailAddress") String emailAddress,
			@JsonProperty("authenticator") String authenticator) {
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the first and last name, or the user name if neither is given. */
	@JsonIgnore
	public String getFullName() {
		// Null parts become empty and the result is trimmed, so a first name with no last name has
		// no trailing blank, and two missing names give an empty string, which leads to the
		// fallback below.
		String fullName = (emptyIfNull(firstName) + " " + emptyIfNull(lastName)).trim();
		if (fullName.isEmpty()) {
			return username;
		}
		return fullName;
	}

	/** Returns how the user is shown in the web UI: the full name and the user name. */
	public String toWebUIString() {
		// With no names set, the full name is the user name, so the text repeats it: user name
		// "jdoe" gives "jdoe (jdoe)".
		return getFullName() + " (" + username + ")";
	}

	/** Returns the text, or the empty string for null. */
	private static String emptyIfNull(String text) {
		if (text == null) {
			return "";
		}
		return text;
	}

	/** Returns the e-mail address. */
	public String getEmailAddress() {
		return emailAddress;
	}

	/** Returns how the user logs in. */
	public String getAuthenticator() {
		return authenticator;
	}

	/** Sets how the user logs in. */
	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}

	/** Returns the other names of the user, e.g. in version control systems. */
	public List<String> getAliases() {
		return aliases;
	}

	/** Sets the aliases. */
	public void setAliases(List<String> aliases) {
		// Stores a copy, so later changes to the caller's list do not reach the user, and null
		// becomes an empty list, so getAliases does not return null after this call.
		this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
	}

	/** Sets the Gravatar hash. */
	public void setGravatarHash(String gravatarHash) {
		this.gravatarHash = gravatarHash;
	}

	/** Sets whether the user's image comes from Gravatar. */
	public void setUsesGravatar(boolean usesGravatar) {
		this.usesGravatar = usesGravatar;
	}

	/** Returns the names of the groups of the user. */
	public Set<String> getGroupIds() {
		// Returns the live set, so changes made by the caller alter the user's groups.
		return groupIds;
	}

	/** Sets the names of the groups of the user. */
	public void setGroupIds(Set<String> groupIds) {
		// Same rule as for aliases: a copy in a new HashSet, with null turned into an empty set.
		this.groupIds = groupIds == null ? new HashSet<>() : new HashSet<>(groupIds);
	}

	/** Returns the additional details. */
	public Map<String, String> getAdditionalDetailsMap() {
		return additionalDetailsMap;
	}

	/** Sets the additional details. */
	public void setAdditionalDetailsMap(Map<String, String> additionalDetailsMap) {
		// Unlike the other setters, this keeps the given map itself, so the caller and the user
		// share it; only null is replaced by an empty map.
		this.additionalDetailsMap = additionalDetailsMap == null ? new HashMap<>() : additionalDetailsMap;
	}

	/** {@inheritDoc} */
	@Override
	@JsonIgnore
	public String getSubjectId() {
		// The user name serves as the subject id and as toString, so all three identify the user
		// the same way. @JsonIgnore keeps these derived values out of the JSON.
		return username;
	}

	/** {@inheritDoc} */
	@Override
	@JsonIgnore
	public ESubjectType getSubjectType() {
		return ESubjectType.USER;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return username;
	}
}
