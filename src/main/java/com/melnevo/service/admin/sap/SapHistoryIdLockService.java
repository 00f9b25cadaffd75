/*
 * Exposes an admin-only DELETE endpoint that clears the history ID lock flag for one SAP
 * connection configuration. It reads that configuration's system description from the global
 * server option index and answers 404 when none is stored. Otherwise it passes the id, the option
 * index and the description to a utility that clears the flag. Any return code other than the
 * success code becomes a 500 error.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryUtil;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DELETE;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** See {@link #clearHistoryIdLock(String)}. */
@Path("api/sap-history-id-lock")
public class SapHistoryIdLockService extends ApiBase {

	/**
	 * Clears the history ID lock flag for the given SAP configuration.
	 *
	 * @throws InternalServerErrorException if the flag could not be cleared.
	 * @throws NotFoundException            if the connection configuration was not found.
	 */
	@DELETE
	@Path("{sapConfigurationId}")
	@Operation(
			summary = "Clear history ID",
			description = "Clears the history ID lock flag for the given SAP configuration."
					+ " The lock flag is set in table /CQSE/ABAPEXP in the SAP system when a Melnevo export is active"
					+ " as only one instance of Melnevo should access the same history."
					+ " In rare cases, e.g. the export job did not finish properly, the lock flag remains set."
					+ " This prevents further fetching of ABAP changes. In this case,"
					+ " this service can be called to reset the flag.",
			tags = "SAP",
			responses = {
					@io.swagger.v3.oas.annotations.responses.ApiResponse(
							responseCode = "404", description =
							"No SAP connection configuration found for given ID.")
			}
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearHistoryIdLock(
			@Parameter(description = "Identifier of the SAP connection configuration in the Admin perspective.",
					required = true)
			@PathParam("sapConfigurationId") String sapConfigurationId)
			throws StorageException, RepositoryException {
		// The same option index serves both the description lookup and the clearing call below.
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		AbapSystemDescription abapSystemDescription =
				AbapSystemDescription.getInstanceFromOptionIndex(sapConfigurationId, serverOptionIndex);

		// A null description means no configuration is stored under this id, so the request fails
		// before any attempt to clear the flag.
		if (abapSystemDescription == null) {
			throw new NotFoundException("No SAP connection configuration found for ID '" + sapConfigurationId + "'.");
		}

		int returnCode = AbapRepositoryUtil.clearAbapHistoryIdLock(sapConfigurationId, serverOptionIndex,
				abapSystemDescription);

		// Any code other than the success constant counts as failure. The raw number goes into the
		// message as the sy-subrc of the UPDATE so the cause can be diagnosed.
		if (returnCode != AbapRepositoryUtil.CLEAR_LOCK_SUCCESS_RETURN_CODE) {
			throw new InternalServerErrorException(
					"Could not clear lock flag, sy-subrc of UPDATE was " + returnCode + ".");
		}
	}
}
