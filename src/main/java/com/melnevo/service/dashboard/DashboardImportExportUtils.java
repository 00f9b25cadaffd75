/*
 * Converts dashboards and dashboard templates between the global indexes and XML byte payloads.
 * Export looks the item up by name and gives 404 when it is missing. For dashboards it also checks
 * read access for the caller and pretty-prints the JSON before serialising through
 * MelnevoVersionContainer at the current descriptor version. Import walks multipart body parts in
 * order and sorts each into template or dashboard by its text. It stores each one and returns the
 * stored names with the matching file extension.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.EDashboardDescriptorVersion;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.BodyPart;

/** Utilities for import and export of dashboards and dashboard templates */
public class DashboardImportExportUtils {

	/**
	 * Appended to the qualified name of each imported dashboard in the list returned by
	 * importFiles.
	 */
	public static final String FILE_EXTENSION_DASHBOARD = ".tsdashboard";

	/**
	 * Appended to the name returned by saveDashboardTemplate for each imported template.
	 */
	public static final String FILE_EXTENSION_TEMPLATE = ".tstemplate";

	/**
	 * Exports the given dashboard template into XML format.
	 */
	public static byte[] exportDashboardTemplate(String name, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The lookup goes by the plain template name, and no access check is made here, unlike in
		// exportDashboard.
		DashboardTemplateIndex dashboardTemplateIndex = globalStorageSystem
				.openGlobalIndex(DashboardTemplateIndex.class, null);
		DashboardTemplateDescriptor descriptor = dashboardTemplateIndex.getValue(name);
		if (descriptor == null) {
			throw new NotFoundException("Dashboard template " + name + " does not exist!");
		}

		return StringUtils
				.stringToBytes(MelnevoVersionContainer.toXml(descriptor,
						EDashboardTemplateDescriptorVersion.CURRENT_VERSION, "descriptorJSON"));
	}

	/**
	 * Exports the given dashboard into XML format.
	 */
	public static byte[] exportDashboard(String name, ISolmeRioServiceInfo serviceInfo) throws SolmeRioException {
		DashboardIndex dashboardIndex = serviceInfo.getGlobalStorageSystem()
				.openGlobalIndex(DashboardIndex.class, null);
		DashboardDescriptor descriptor = dashboardIndex.getDashboard(name);
		if (descriptor == null) {
			throw new NotFoundException("No dashboard of name " + name + " found!");
		}

		// Read access is checked before the JSON is reformatted or serialised.
		DashboardServiceUtils.checkDashboardAccess(descriptor,
				serviceInfo.getPermissions(), serviceInfo.getUser(), EDashboardAccessRight.READ);

		// The reformatted JSON only affects the bytes produced here; nothing in this method writes
		// the descriptor back.
		descriptor.descriptorJSON = JsonUtils.prettyPrintJSON(descriptor.descriptorJSON);

		return StringUtils
				.stringToBytes(MelnevoVersionContainer.toXml(descriptor,
						EDashboardDescriptorVersion.CURRENT_VERSION, "descriptorJSON"));
	}

	/** Imports the given descriptor data sets */
	public static List<String> importFiles(List<BodyPart> descriptorData,
			ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		// Parts are handled one by one. An IOException on any part aborts with a 500 response,
		// while parts handled earlier in the loop have already been stored.
		List<String> importedFiles = new ArrayList<>();
		for (BodyPart content : descriptorData) {
			try {
				String bodyPartContent = ApiBase.readBodyPart(content);
				// A part counts as a template when its text contains the fully qualified template
				// descriptor class name anywhere. Every other part is parsed as dashboard XML.
				if (bodyPartContent.contains(DashboardTemplateDescriptor.class.getName())) {
					importedFiles.add(DashboardUtils.saveDashboardTemplate(bodyPartContent, serviceInfo.getGlobalStorageSystem())
							+ FILE_EXTENSION_TEMPLATE);
				} else {
					DashboardDescriptor descriptor = MelnevoVersionContainer.fromXml(
							bodyPartContent, DashboardDescriptor.class,
							EDashboardDescriptorVersion.CURRENT_VERSION, "dashboard descriptor");
					importDashboard(descriptor, serviceInfo);
					// The qualified name is read after importDashboard, so it reflects the owner
					// set there.
					importedFiles.add(descriptor.getQualifiedName() + FILE_EXTENSION_DASHBOARD);
				}
			} catch (IOException e) {
				throw new InternalServerErrorException("Could not read dashboard/template data", e);
			}
		}
		return importedFiles;
	}

	/**
	 * The author is always replaced by the caller. The owner from the file is kept only if the
	 * caller has admin dashboard access and that owner exists in the user index; otherwise the
	 * caller becomes the owner. For example, a non-admin importing a dashboard owned by another
	 * user ends up owning it.
	 */
	private static void importDashboard(DashboardDescriptor descriptor, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		SchemaAwareStorageSystem storageSystem = serviceInfo.getGlobalStorageSystem();
		DashboardIndex dashboardIndex = storageSystem.openGlobalIndex(DashboardIndex.class, null);
		UserIndex userIndex = storageSystem.openGlobalIndex(UserIndex.class, null);

		User user = serviceInfo.getUser();

		descriptor.author = user.getUsername();

		if (!serviceInfo.getPermissions().hasAdminDashboardAccess()
				|| userIndex.getValue(descriptor.owner) == null) {
			descriptor.owner = user.getUsername();
		}

		// The qualified name is computed only after the owner has been fixed, so the dashboard is
		// stored under the final owner's name.
		String qualifiedName = descriptor.getQualifiedName();
		ProjectDashboardsMappingIndex projectDashboardsMappingIndex = storageSystem.openGlobalIndex(ProjectDashboardsMappingIndex.class, null);
		DashboardUtils.storeDashboardInIndexes(qualifiedName, descriptor, dashboardIndex, projectDashboardsMappingIndex, null);
	}
}
