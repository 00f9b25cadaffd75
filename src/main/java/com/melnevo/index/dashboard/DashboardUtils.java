/*
 * Keeps the dashboard index and the project-to-dashboards mapping index consistent. Storing a
 * dashboard first removes the one it replaces from both indexes, then writes it and adds its name
 * to every project its JSON names. Removal takes a dashboard out of the dashboard index and out of
 * every mapping. Project names come from all text-valued "project" fields of the descriptor JSON,
 * and templates are parsed from their exported XML form and stored under owner/name.
 */
package com.melnevo.index.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Helpers for dashboards. */
public class DashboardUtils {

	/** Returns the values of all "project" fields of the dashboard JSON, in order (an invalid JSON names none). */
	public static List<String> extractProjectNamesFromDashboard(String descriptorJSON) {
		List<String> projects = new ArrayList<>();
		try {
			// findValues gathers the values of every field called "project" at any depth; for
			// {"a":{"project":"x"},"b":[{"project":"y"},{"project":3}]} the loop keeps x and y and
			// skips the number 3, and repeated names stay in the list.
			for (JsonNode node : JsonUtils.deserializeFromJson(descriptorJSON, JsonNode.class).findValues("project")) {
				if (node.isTextual()) {
					projects.add(node.asText());
				}
			}
		} catch (SolmeRioException | IllegalArgumentException e) {
			// Parsing comes before any add, so JSON that cannot be parsed gives an empty list and
			// the dashboard is then mapped to no projects.
			return projects;
		}
		return projects;
	}

	/** Removes the dashboard from the dashboard index and from the mappings of all projects. */
	public static void removeDashboardFromIndexes(String dashboardName, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex mappingIndex) throws StorageException {
		dashboardIndex.removeValues(Collections.singletonList(dashboardName));
		for (Pair<String, String[]> mapping : mappingIndex.getAllEntries()) {
			List<String> names = new ArrayList<>(List.of(mapping.getSecond()));
			// Only mappings that actually held the name are rewritten; a project whose last
			// dashboard is removed keeps an empty array rather than losing its entry.
			if (names.remove(dashboardName)) {
				mappingIndex.setValue(mapping.getFirst(), names.toArray(new String[0]));
			}
		}
	}

	/**
	 * Stores the dashboard under the qualified name and maps the projects it refers to onto it, replacing the
	 * mappings of the existing dashboard (may be null) that it replaces.
	 */
	public static void storeDashboardInIndexes(String qualifiedName, DashboardDescriptor dashboard,
			DashboardIndex dashboardIndex, ProjectDashboardsMappingIndex mappingIndex,
			DashboardDescriptor existingDashboard) throws StorageException {
		if (existingDashboard != null) {
			// Removal must come before the write, because removeDashboardFromIndexes also deletes
			// from the dashboard index; when the old and new names are equal, removing afterwards
			// would delete the dashboard just stored.
			removeDashboardFromIndexes(existingDashboard.getQualifiedName(), dashboardIndex, mappingIndex);
		}
		dashboardIndex.setValue(qualifiedName, dashboard);
		// The LinkedHashSet drops repeated project names so that each project's mapping is read
		// and written once.
		Set<String> projects = new LinkedHashSet<>(extractProjectNamesFromDashboard(dashboard.descriptorJSON));
		for (String project : projects) {
			Set<String> names = mappingIndex.getDashboardsForProject(project);
			names.add(qualifiedName);
			mappingIndex.setValue(project, names.toArray(new String[0]));
		}
	}

	/** Stores the dashboard template given in its exported form and returns its qualified name. */
	public static String saveDashboardTemplate(String exportedTemplate, SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		DashboardTemplateDescriptor template = MelnevoVersionContainer.fromXml(exportedTemplate,
				DashboardTemplateDescriptor.class, EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				"dashboard template");
		storageSystem.openGlobalIndex(DashboardTemplateIndex.class, null).setValue(template.getQualifiedName(),
				template);
		return template.getQualifiedName();
	}
}
