/*
 * Builds the system status report from the global system-info index. It reads all valid fragments,
 * groups them by the process that produced them, and turns each group into a process entry with
 * ordered, captioned sections of key-value entries. The endpoint requires the global
 * view-system-status permission. An empty index is treated as a server error rather than returned
 * as an empty list.
 */
package org.solmerio.engine.service.admin;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Utility service for providing static information about a running Melnevo
 * instance.
 */
@Path("api/system-info")
public class SystemInfoService extends ApiBase {

	/** Returns system information. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Get system information.", description = "Returns system information.", tags = "System")
	public List<SystemProcessInfo> getSystemInformation() throws StorageException {
		SystemInfoIndex index = openGlobalIndex(SystemInfoIndex.class, null);
		// groupingBy throws a NullPointerException if any fragment reports a null process id.
		Map<String, List<SystemInfoFragmentBase>> byProcessId = index.getAllValidFragments().stream()
				.collect(Collectors.groupingBy(SystemInfoFragmentBase::getProcessId));
		if (byProcessId.isEmpty()) {
			// Something with the system info library went wrong, we shouldn't get this far
			throw new InternalServerErrorException(
					"Could not find any valid processes in the database, probably something went wrong with the system information library. Please have a look at the melnevo.log for further debugging.");
		}

		List<SystemProcessInfo> result = new ArrayList<>();
		// Process ids are visited in the order CollectionUtils.sort gives rather than the map's
		// hash order, so the response order is repeatable between calls.
		for (String processId : CollectionUtils.sort(byProcessId.keySet())) {
			result.add(new SystemProcessInfo(processId, byProcessId.get(processId)));
		}
		return result;
	}

	/**
	 * Container for system info sections for a single process.
	 */
	@ExportToTypeScript
	public static class SystemProcessInfo {
		
		@SuppressWarnings("unused")
		@JsonProperty("processId")
		private final String processId;
	
		@SuppressWarnings("unused")
		@JsonProperty("sections")
		private final List<SystemInfoSection> sections;

		private SystemProcessInfo(String processId, List<SystemInfoFragmentBase> fragments) {
			this.processId = processId;
			// Sections are ordered by fragment order and, on ties, by caption. The cast selects
			// the key-extractor overload of thenComparing, which the method reference alone leaves
			// ambiguous.
			List<SystemInfoFragmentBase> sortedFragments = CollectionUtils.sort(fragments,
					Comparator.comparing(SystemInfoFragmentBase::getFragmentOrder)
							.thenComparing((Function<SystemInfoFragmentBase, String>) SystemInfoFragmentBase::getFragmentCaption));
			// Each sorted fragment becomes exactly one section, so a process has as many sections
			// as it has fragments.
			this.sections = CollectionUtils.map(sortedFragments, SystemInfoSection::new);
		}
	}

	/**
	 * Container for system info entries for a single caption.
	 */
	@ExportToTypeScript
	public static class SystemInfoSection {
		@SuppressWarnings("unused")
		@JsonProperty("caption")
		private final String caption;
		
		@SuppressWarnings("unused")
		@JsonProperty("entries")
		private final List<SystemInfoEntry> entries;

		private SystemInfoSection(SystemInfoFragmentBase fragment) {
			this.caption = fragment.getFragmentCaption();
			// The entries are whatever the fragment's own conversion yields; the section adds only
			// the caption.
			this.entries = fragment.convertToKeyValuePairs();
		}
	}
}
