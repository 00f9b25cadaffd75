/*
 * Returns plain-text lines of name, value and timestamp in epoch seconds for the selected health
 * metrics, or for all of them when none are named. Callers need the VIEW_SYSTEM_STATUS global
 * permission. An optional prefix is joined with dots to each metric's prefix and suffix, and those
 * parts keep their dots and hyphens. Values use a shared US-locale format, so access to it is
 * synchronized.
 */
package com.melnevo.service.system.health;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.PairList;

/** Provides metrics related to the system health. */
@Path("api/health-metrics")
public class SystemHealthMetricService extends ApiBase {

	/**
	 * These are the same format settings as in PrometheusMetricsBuilder: '.' as decimal separator,
	 * at most two fraction digits, no grouping.
	 */
	private static final NumberFormat METRIC_VALUE_FORMAT = NumberFormat.getNumberInstance(Locale.US);

	static {
		METRIC_VALUE_FORMAT.setMinimumFractionDigits(0);
		METRIC_VALUE_FORMAT.setMaximumFractionDigits(2);
		METRIC_VALUE_FORMAT.setGroupingUsed(false);
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Get system health metrics.", description = "Returns health metrics in plaintext format.",
			tags = "Monitoring")
	@Produces({
			MediaType.TEXT_PLAIN,
			MediaType.APPLICATION_JSON
	})
	public String getSystemHealthMetrics(
			@Parameter(description = "One or more enabled metrics. If none is given, all metrics are activated.")
			@QueryParam("metrics") List<String> metricParameters,
			@Parameter(description = "A prefix to be prepended to the metrics.")
			@QueryParam("prefix") @DefaultValue("") String prefix
	) throws StorageException {
		StringBuilder resultBuilder = new StringBuilder();
		// The timestamp is in seconds, unlike the milliseconds used in the Prometheus output.
		int now = (int) (System.currentTimeMillis() / 1000);
		// Unknown metric names end the request with a 400 error.
		List<ESystemHealthMetric> metrics = SystemHealthUtils.determineChecksOrMetrics(metricParameters,
				ESystemHealthMetric.class);

		for (ESystemHealthMetric metric : metrics) {
			PairList<String, Double> result = metric.reportMetrics(getServiceInfo());
			// For example, prefix "melnevo", USERS and suffix "active.last-day" with value 12 give
			// "melnevo.users.active.last-day 12 <now>".
			result.forEach((name, value) -> resultBuilder
					.append(buildName(prefix, metric.getNamePrefix(), name)).append(" ")
					.append(formatMetricValue(value)).append(" ")
					.append(now).append("\n")
			);
		}

		return resultBuilder.toString();
	}

	/** Formats a value with the shared format, which is not safe for concurrent use. */
	private static String formatMetricValue(Double value) {
		// The lock is the shared format itself, because NumberFormat is not safe for concurrent
		// use.
		synchronized (METRIC_VALUE_FORMAT) {
			return METRIC_VALUE_FORMAT.format(value);
		}
	}

	/**
	 * A dot is added only when the text so far and the next part are both non-empty. For example,
	 * ("", "version", "") gives "version", and ("p", "version", "") gives "p.version". An empty
	 * metric prefix after a non-empty main prefix yields "p.name".
	 */
	private static String buildName(String mainPrefix, String metricPrefix, String metricName) {
		StringBuilder result = new StringBuilder(mainPrefix);
		if (result.length() > 0 && !metricPrefix.isEmpty()) {
			result.append(".");
		}
		result.append(metricPrefix);
		if (result.length() > 0 && !metricName.isEmpty()) {
			result.append(".");
		}
		result.append(metricName);
		return result.toString();
	}

}
