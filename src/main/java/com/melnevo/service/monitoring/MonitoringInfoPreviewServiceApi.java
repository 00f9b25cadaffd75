/*
 * Declares the GET operation behind MonitoringInfoPreviewService, which returns the monitoring
 * JSON that would be sent, pretty-printed where possible. Callers need the global
 * administrative-services permission.
 */
package com.melnevo.service.monitoring;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

public interface MonitoringInfoPreviewServiceApi {

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns a preview of the data we would send", description = "Returns a the preview of the data we would send to our monitoring back-end.", tags = {
			"Monitoring"
	})
	public String getMonitoringPreview() throws StorageException;
}
