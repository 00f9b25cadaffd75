package com.melnevo.service.monitoring;

import com.melnevo.index.monitoring.MonitoringDataUploadTrigger;

import javax.ws.rs.Path;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/**
 * Endpoint to retrieve a preview of the {@link MonitoringInfo} data that we would send.
 */
@Path("api/monitoring-info")
public class MonitoringInfoPreviewService extends ApiBase implements MonitoringInfoPreviewServiceApi {

	/**
	 * Returns the monitoring JSON pretty-printed. If pretty-printing throws a SolmeRioException, the
	 * unformatted JSON is returned, so formatting never makes the preview fail.
	 */
	@Override
	public String getMonitoringPreview() throws StorageException {
		String plainJson = MonitoringDataUploadTrigger.buildMonitoringInfoJson(getIndexLayer());
		try {
			return JsonUtils.prettyPrintJSON(plainJson);
		} catch (SolmeRioException e) {
			// Fallback to plain-json.
			return plainJson;
		}
	}
}
