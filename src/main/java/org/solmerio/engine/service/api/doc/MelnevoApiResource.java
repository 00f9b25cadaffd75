package org.solmerio.engine.service.api.doc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.jaxrs2.integration.JaxrsOpenApiContextBuilder;
import io.swagger.v3.jaxrs2.integration.ServletConfigContextUtils;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.integration.OpenApiConfigurationException;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.integration.api.OpenApiContext;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;

import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.doc.model.CustomModelConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resource for generating the OpenAPI doc for the Melnevo REST API.
 */
@Path(value = "openapi.{type:json|yaml}")
public class MelnevoApiResource extends ApiBase {

	static {
		/*
		 * Enable reading of fields of bean params in SwaggerIO by allowing to
		 * read private fields.
		 */
		allowPrivateBeanParamFields();
	}

	/** The ServletConfig. Injected by jersey. */
	@Context
	private ServletConfig config;

	/** The JAX-RS application. Injected by jersey. */
	@Context
	private Application app;

	/**
	 * Ends this methods path as json or yaml:
	 * openapi.json?includeInternal=true|false
	 * or openapi.yaml?includeInternal=true|false
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON, "application/yaml" })
	@RequiresNoLogin
	@Operation(
			summary = "Get OpenAPI definition",
			description = "Returns an OpenAPI (formerly known as Swagger) definition for all available services.",
			tags = "API")
	public Response getOpenApi(@PathParam("type") String type,
		@Parameter(description = "Whether to include non-public API services.")
		@QueryParam("includeInternal") @DefaultValue("false") boolean includeInternal)
			throws Exception {
		// A null read result is reported as 404.
		OpenAPI openApi = getOpenApiContext(includeInternal).read();
		if (openApi == null) {
			throw new NotFoundException();
		}
		openApi.info(new Info().title("Melnevo REST API").version(EMelnevoVersion.CURRENT_VERSION.toString()));
		SecurityScheme basicAuthSecurityScheme = new SecurityScheme();
		basicAuthSecurityScheme.setType(SecurityScheme.Type.HTTP);
		basicAuthSecurityScheme.setScheme("basic");
		basicAuthSecurityScheme.setDescription("Basic authentication with username and access token");
		// One basic-auth scheme, applied globally below to every operation, including those
		// annotated RequiresNoLogin. A document without schemas has no components yet.
		if (openApi.getComponents() == null) {
			openApi.components(new Components());
		}
		openApi.getComponents().addSecuritySchemes("basicAuth", basicAuthSecurityScheme);
		SecurityRequirement securityRequirement = new SecurityRequirement();
		securityRequirement.addList("basicAuth");
		openApi.security(Collections.singletonList(securityRequirement));
		// The context caches the document between requests, so the server entry is set, not added.
		openApi.servers(Collections.singletonList(getServerConfiguration()));

		// The path pattern already limits type to json or yaml. Anything not equal to "yaml" after
		// trimming, ignoring case, yields JSON.
		if (!StringUtils.isEmpty(type) && type.trim().equalsIgnoreCase("yaml")) {
			return Response.ok().entity(Yaml.pretty(openApi)).type("application/yaml").build();
		}
		return Response.ok(StringUtils.stringToBytes(Json.pretty(openApi))).type(MediaType.APPLICATION_JSON_TYPE)
				.build();
	}

	/** Returns the server entry for the servers element of the OpenAPI doc. */
	private Server getServerConfiguration() {
		String urlPrefix = getServiceInfo().getServerConfiguration().getUrlPrefix();
		// Ensures a leading slash, e.g. prefix "melnevo" becomes "/melnevo".
		return new Server().url(StringUtils.ensureStartsWith(urlPrefix, "/"));
	}

	/**
	 * Initializes the OpenAPI context.
	 *
	 * @return the context
	 */
	private OpenApiContext getOpenApiContext(boolean includeInternal) throws OpenApiConfigurationException {
		SwaggerConfiguration apiConfiguration = new SwaggerConfiguration();
		apiConfiguration.setPrettyPrint(true);
		JaxrsOpenApiContextBuilder contextBuilder = new JaxrsOpenApiContextBuilder<>();
		// Suffixing the id with "true"/"false" keeps the public and internal contexts apart, so
		// one never serves the other's document.
		contextBuilder.setCtxId(ServletConfigContextUtils.getContextIdFromServletConfig(config) + includeInternal);
		contextBuilder.setServletConfig(config);
		contextBuilder.setApplication(app);
		contextBuilder.setOpenApiConfiguration(apiConfiguration);
		// Not initialized yet: the reader and model converters must be set before init() for them
		// to take effect.
		OpenApiContext context = contextBuilder.buildContext(false);
		context.setOpenApiReader(getReader(includeInternal));
		context.setModelConverters(Collections.singleton(new CustomModelConverter()));
		context.init();
		return context;
	}

	/**
	 * Gets a new instance of the appropriate reader, depending on whether internal services should be included in the
	 * documentation.
	 */
	private static ApiReader getReader(boolean includeInternal) {
		// Internal documentation uses the full reader, and public documentation uses the reader
		// that filters by PublicApi.
		if (includeInternal) {
			return new ApiReader();
		}
		return new PublicApiReader();
	}

	/**
	 * Allows reading of private fields for Swagger IO.
	 */
	private static void allowPrivateBeanParamFields() {
		// Changes the shared swagger mapper for the whole process: only fields, including private
		// ones, are detected, and getters and setters are ignored.
		Json.mapper().setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	}
}
