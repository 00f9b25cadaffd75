/*
 * Wraps a stored dashboard template with its owner resolved to a user object, copying the
 * template's fields first; resolveUsers does this for each template of a list, in order.
 */
package com.melnevo.index.dashboard.templates;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/** A dashboard template together with the user that owns it. */
public class UserResolvedDashboardTemplateDescriptor extends DashboardTemplateDescriptor {

	/** The owner. */
	@JsonProperty("ownerUser")
	public User ownerUser;

	/** Constructor. */
	public UserResolvedDashboardTemplateDescriptor(DashboardTemplateDescriptor template,
			UserAliasLookup userAliasLookup) throws StorageException {
		name = template.name;
		owner = template.owner;
		description = template.description;
		descriptorJSON = template.descriptorJSON;
		// Reads the owner copied just above, so this line must stay after that assignment.
		ownerUser = userAliasLookup.resolveUserAndSanitize(owner);
	}

	/** Resolves the owners of the templates. */
	public static List<DashboardTemplateDescriptor> resolveUsers(List<DashboardTemplateDescriptor> templates,
			UserAliasLookup userAliasLookup) throws StorageException {
		// The list is declared with the base type, but every element added to it is the resolved
		// subclass.
		List<DashboardTemplateDescriptor> resolved = new ArrayList<>();
		for (DashboardTemplateDescriptor template : templates) {
			resolved.add(new UserResolvedDashboardTemplateDescriptor(template, userAliasLookup));
		}
		return resolved;
	}
}
