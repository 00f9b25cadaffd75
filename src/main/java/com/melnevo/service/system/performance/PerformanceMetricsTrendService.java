/*
 * Returns the trend of performance metrics recorded since a start time that lies a requested
 * number of seconds before now. The caller needs system-status view permission and a GET request
 * with the mandatory max-seconds parameter. The parameter becomes a millisecond start timestamp,
 * is rejected if that reaches back to or before the epoch, and the global metrics index entries
 * from then on are serialized as the result.
 */
package com.melnevo.service.system.performance;

import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service which provides the last metrics entries.
 */
@ASolmeRioService(id = "performance-metrics-trend", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Provides a trend of performance metrics.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the performance metric entries of " +
		"previous days.", returnValue = "A list of performance metric entries.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = PerformanceMetricsTrendService.MAX_SECONDS_PARAMETER,
		description = "The number of seconds of trend data to include.", required = true)
public class PerformanceMetricsTrendService extends SolmeRioServiceBase {

	/** Name of the mandatory "max-seconds" parameter. */
	public static final String MAX_SECONDS_PARAMETER = "max-seconds";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// All checks run before the global index is opened, so rejected requests never touch
		// storage.
		getPermissions().checkViewSystemStatus();
		query.checkMethod(EHttpMethod.GET);
		query.requireParameter(MAX_SECONDS_PARAMETER);

		// Despite the variable name, the value is a count of seconds, as the parameter name and
		// its doc state.
		int maxDays = query.getIntParameter(MAX_SECONDS_PARAMETER, 0);

		// The multiplication uses a long literal, so large int inputs are widened before
		// multiplying and do not overflow int. Example: max-seconds=3600 gives startTime = now −
		// 3,600,000 ms.
		long startTime = System.currentTimeMillis() - maxDays * 1000L;

		// A start time at or before zero means the requested span reaches back to the epoch or
		// earlier.
		if (startTime <= 0) {
			throw new BadRequestException("Requesting too many seconds!");
		}

		PerformanceMetricsIndex performanceMetricsIndex = openGlobalIndex(PerformanceMetricsIndex.class, null);

		// getMetricsTrend receives the absolute millisecond timestamp, not the seconds count.
		return serializeObjectToHttp(performanceMetricsIndex.getMetricsTrend(startTime), query);
	}

}
