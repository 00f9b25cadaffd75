package com.melnevo.service.admin.backup;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service to trigger a storage snapshot backup via the admin service interface.
 */
public interface SnapshotBackupServiceApi {

	/** Returns if snapshot backups are supported by the storage system. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(
			summary = "Reports if snapshot backups are supported",
			description = "Returns if snapshot backups are supported by the storage system.",
			tags = "Backup"
	)
	boolean isSnapshotBackupSupported();


	/** Schedules a snapshot backup to the given target URI. */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(
			summary = "Starts a snapshot backup.",
			description = "Schedules a snapshot backup to the given target URI.",
			tags = "Backup"
	)
	Response triggerSnapshotBackup(
			@FormDataParam("target") String targetUri
	) throws StorageException;
}
