/*
 * Describes one external finding type for JSON exchange, ignoring unknown properties, with the
 * enablement defaulting to AUTO when the JSON leaves it out. validateIdentifiers checks the type
 * id against TYPE_ID_PATTERN and that a name is present. Description and enablement are not
 * checked.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.Optional;
import java.util.regex.Pattern;

/** The description of one kind of external finding: its type id, name, description and enablement. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalFindingsDescription {

	/** What a type id may consist of. */
	private static final Pattern TYPE_ID_PATTERN = Pattern.compile("[A-Za-z0-9_.:\\-]+");

	/** The type id that uploaded findings name. */
	@JsonProperty("typeId")
	private String typeId;

	/** The name shown for the findings. */
	@JsonProperty("name")
	private String name;

	/** The description. */
	@JsonProperty("description")
	private String description;

	/** The enablement. */
	@JsonProperty("enablement")
	private EFindingEnablement enablement = EFindingEnablement.AUTO;

	/** For JSON deserialization. */
	@SuppressWarnings("unused")
	private ExternalFindingsDescription() {
		// Filled by Jackson.
	}

	/** Constructor. */
	public ExternalFindingsDescription(String typeId, String name, String description,
			EFindingEnablement enablement) {
		// Unlike deserialization, the constructor takes the enablement as given, so passing null
		// stores null rather than AUTO.
		this.typeId = typeId;
		this.name = name;
		this.description = description;
		this.enablement = enablement;
	}

	/** Returns the {@link #typeId}. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the {@link #name}. */
	public String getName() {
		return name;
	}

	/** Returns the {@link #description}. */
	public String getDescription() {
		return description;
	}

	/** Returns the {@link #enablement}. */
	public EFindingEnablement getEnablement() {
		return enablement;
	}

	/** Returns the first problem of the type id and name, if any. */
	public Optional<String> validateIdentifiers() {
		// The pattern needs at least one character and must match the whole id: "pmd:Unused-Var"
		// passes, "my rule" fails on the space, and an empty id fails too.
		if (typeId == null || !TYPE_ID_PATTERN.matcher(typeId).matches()) {
			return Optional.of("The type id \"" + typeId
					+ "\" must be given and consist of letters, digits, '_', '.', ':' and '-' only.");
		}
		// A name of only whitespace counts as missing.
		if (name == null || name.trim().isEmpty()) {
			return Optional.of("The name must be given.");
		}
		return Optional.empty();
	}
}
