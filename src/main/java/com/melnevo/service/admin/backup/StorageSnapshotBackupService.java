/*
 * Exposes a REST resource under `api/storage-snapshot` for snapshot backups of the raw storage
 * system. The GET method only reports whether the storage provider offers the snapshot capability.
 * The POST method checks that capability and a non-empty target, logs a warning, and schedules a
 * maintenance trigger that receives the target string. It then redirects the browser to the system
 * page.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.snapshot.StorageSnapshotExportTrigger;

import java.net.URI;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/storage-snapshot")
public class StorageSnapshotBackupService extends ApiBase implements SnapshotBackupServiceApi {

	@Override
	public boolean isSnapshotBackupSupported() {
		return getServiceInfo().getIndexLayer()
				.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class).isPresent();
	}

	@Override
	public Response triggerSnapshotBackup(String targetUri) throws StorageException {
		// The capability check runs before the target check, so unsupported storage reports that
		// error even when no target was sent.
		getServiceInfo().getIndexLayer()
				.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class)
				.orElseThrow(() -> new BadRequestException("Storage system does not support snapshot backups!"));
		if (StringUtils.isEmpty(targetUri)) {
			throw new BadRequestException("Missing target URI for storage snapshot backup!");
		}
		getLogger().warn("Attemption to store a storage snapshot at " + targetUri + ". " +
				"Please check the worker log for progress and possible errors.");
		// The target is passed on as the raw string; only emptiness is checked here.
		SchedulerCommunicator.scheduleMaintenanceTrigger(StorageSnapshotExportTrigger.class,
				targetUri,
				"Scheduled by service call via user " + getUser().getFullName(),
				getIndexLayer());
		String urlPrefix = getServiceInfo().getServerConfiguration().getUrlPrefix();
		// Answers with a See Other redirect to `system.html`, resolved against the configured URL
		// prefix.
		return Response.seeOther(URI.create(HttpRequestUtils.getRedirectLocation("system.html", urlPrefix))).build();
	}
}
