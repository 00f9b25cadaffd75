package com.melnevo.service.system.health;

import io.swagger.v3.oas.annotations.Hidden;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;

/**
 * Provides metrics in prometheus format. Uses the @Hidden annotation, since the same metrics are already provided
 * by com.melnevo.service.system.health.PrometheusMetricService.
 */
@Hidden
@Path("prometheus-metrics")
@Produces(MediaType.TEXT_PLAIN)
public class LegacyPrometheusMetricService extends ApiBase {

    /**
     * Injected by JAX-RS. Used to obtain the delegate as a container-managed resource rather than
     * through new.
     */
    @Context
    private ResourceContext resourceContext;

    /** No login required to get prometheus metrics. */
    @GET
    @RequiresNoLogin
    public String getMetricsWithoutToken() throws StorageException {
        // A null token is accepted only when no TS_PROMETHEUS_TOKEN is configured.
        return getMetrics(null);
    }

    /** No login required to get prometheus metrics. */
    @GET
    @Path("{token}")
    @RequiresNoLogin
    public String getMetrics(@PathParam("token") String token) throws StorageException {
        // Here the token arrives as a path segment, while the delegate receives it as a query
        // parameter. Both reach the same check.
        PrometheusMetricService metricService = resourceContext.getResource(PrometheusMetricService.class);
        return metricService.getMetrics(token);
    }
}
