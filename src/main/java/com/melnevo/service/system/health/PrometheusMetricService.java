/*
 * Serves metrics in Prometheus text form. It is switched on and optionally protected by two
 * environment variables that are read once, when the class loads. When enabled and the token
 * matches, it opens the system info index and returns the text built by PrometheusMetricsBuilder.
 * Otherwise it returns a fixed explanatory message.
 */
package com.melnevo.service.system.health;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides metrics in prometheus format.
 */
@Path("api/monitoring/prometheus")
public class PrometheusMetricService extends ApiBase {

    /**
     * Changing either variable takes effect only after a restart, because they are read during
     * class initialization.
     */
    private static final String ENABLEMENT_VARIABLE = "TS_PROMETHEUS_ENABLED";
    private static final String TOKEN_VARIABLE = "TS_PROMETHEUS_TOKEN";
    /**
     * Boolean.parseBoolean returns false for null, so an unset variable disables the endpoint.
     * Only "true", in any case, enables it.
     */
    private static final boolean ENABLED = Boolean.parseBoolean(System.getenv(ENABLEMENT_VARIABLE));
    private static final String TOKEN = System.getenv(TOKEN_VARIABLE);
    /**
     * Every line starts with '#', so a Prometheus scraper reads this message as comments rather
     * than samples.
     */
    private static final String ERROR_MESSAGE = "# Prometheus end-point not enabled or invalid token.\n" +
            "\n" +
            "# To enable the end-point set environment variable " + ENABLEMENT_VARIABLE + " to \"true\".\n" +
            "# You can configure an optional authentication token in environment variable " + TOKEN_VARIABLE + ".\n" +
            "# If this is given, the metrics are only provided if the correct token is appended to the end-point " +
            "after a slash.";

    /** No login required to get prometheus metrics. */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @RequiresNoLogin
    @Operation(summary = "Get prometheus metrics", description = "Returns metrics in prometheus format", tags =
            "Monitoring")
    public String getMetrics(@QueryParam("token") String token) throws StorageException {
        // A disabled endpoint and a wrong token both return the same message as a normal response
        // body.
        if (ENABLED && authenticated(token)) {
            SystemInfoIndex systemInfoIndex = openGlobalIndex(SystemInfoIndex.class, null);
            PrometheusMetricsBuilder prometheusMetricsBuilder = new PrometheusMetricsBuilder(systemInfoIndex,
                    getServiceInfo());
            return prometheusMetricsBuilder.buildMetrics();
        } else {
            return ERROR_MESSAGE;
        }
    }

    /**
     * When TOKEN is unset or empty, any token, including none, is accepted. Otherwise an exact
     * match is required, and a missing token (null) never matches.
     */
    private static boolean authenticated(String token) {
        if (StringUtils.isEmpty(TOKEN)) {
            // no token configured, so authentication is not needed
            return true;
        } else {
            return TOKEN.equals(token);
        }
    }

}
