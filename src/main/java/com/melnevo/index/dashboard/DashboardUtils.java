package com.melnevo.index.dashboard;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Helpers for dashboards. */
public class DashboardUtils {

	/** Returns the values of all "project" fields of the dashboard JSON, in order (an invalid JSON names none). */
	public static List<String> extractProjectNamesFromDashboard(String descriptorJSON) {
		List<String> projects = new ArrayList<>();
		try {
			for (JsonNode node : JsonUtils.deserializeFromJson(descriptorJSON, JsonNode.class).findValues("project")) {
				if (node.isTextual()) {
					projects.add(node.asText());
				}
			}
		} catch (SolmeRioException | IllegalArgumentException e) {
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
			if (names.remove(dashboardName)) {
				mappingIndex.setValue(mapping.getFirst(), names.toArray(new String[0]));
			}
		}
	}
}
