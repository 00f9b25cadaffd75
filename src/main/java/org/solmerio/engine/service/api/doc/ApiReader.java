/*
 * Customises the OpenAPI document that the swagger JAX-RS reader builds from resource classes. For
 * each resource method, parseMethod may drop the method from the document through the overridable
 * shouldHideService. Otherwise it fills in missing produces/consumes from the version routing
 * defaults and lets the base reader build the operation. It then enriches the operation with an
 * implicit project path parameter, public-API and permission text, and default and error
 * responses. After a whole class is read, read() prunes the duplicate project parameters that this
 * enrichment can create. processRequestBody replaces the base reader's media type guessing with
 * the routing defaults and builds a request body when the base reader did not.
 */
package org.solmerio.engine.service.api.doc;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.core.converter.ResolvedSchema;
import io.swagger.v3.core.util.AnnotationsUtils;
import io.swagger.v3.core.util.PathUtils;
import io.swagger.v3.core.util.ReflectionUtils;
import io.swagger.v3.jaxrs2.Reader;
import io.swagger.v3.jaxrs2.util.ReaderUtils;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.servers.Server;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.api.versioning.VersionRoutingHandler;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Custom OpenAPI Reader that adds the implicit project path parameter, the
 * permission information and the default and error responses to the
 * documented operations.
 */
public class ApiReader extends Reader {

	/** Types of schema that are primitive. */
	private static final Set<Class<?>> PRIMITIVE_SCHEMA_CLASSES = new HashSet<>(
			Arrays.asList(StringSchema.class, IntegerSchema.class,
					NumberSchema.class, BooleanSchema.class));

	/** Type of path parameter in the swagger documentation. */
	private static final String PATH_PARAM_TYPE = "path";

	/**
	 * Delegates all path and operation building to the base reader, then post-processes the
	 * resulting document once it is complete.
	 */
	@Override
	public OpenAPI read(Class<?> cls, String parentPath,
			String parentMethod,
			boolean isSubresource, RequestBody parentRequestBody,
			ApiResponses parentResponses,
			Set<String> parentTags, List<Parameter> parentParameters,
			Set<Class<?>> scannedResources) {
		OpenAPI openAPI = super.read(cls, parentPath, parentMethod, isSubresource,
				parentRequestBody, parentResponses, parentTags, parentParameters, scannedResources);
		// Needed because appendImplicitProjectPathParam adds a project parameter even when the
		// method already declares a @PathParam named project, which the base reader documents too.
		removeDuplicatedProjectParams(openAPI);
		return openAPI;
	}

	/**
	 * Returns null for hidden services; otherwise the returned operation carries the base reader's
	 * result plus the extra parameter, descriptions and responses appended below.
	 */
	public Operation parseMethod(Method method, List<Parameter> globalParameters,
								 Produces methodProduces, Produces classProduces, Consumes methodConsumes,
								 Consumes classConsumes, List<SecurityRequirement> classSecurityRequirements,
								 Optional<ExternalDocumentation> classExternalDocs,
								 Set<String> classTags, List<Server> classServers,
								 boolean isSubResource, RequestBody parentRequestBody, ApiResponses parentResponses,
								 JsonView jsonViewAnnotation, ApiResponse[] classResponses, AnnotatedMethod annotatedMethod) {

		// Checked first, so hidden services skip the default media type lookup and all enrichment.
		if (shouldHideService(method)) {
			return null;
		}

		// A missing method annotation is replaced by a synthetic one holding the routing defaults
		// for this method, so the base reader sees explicit media types.
		if (methodProduces == null) {
			methodProduces = buildProduces(VersionRoutingHandler.getDefaultProducedMediaTypes(method));
		}

		if (methodConsumes == null) {
			methodConsumes = buildConsumes(VersionRoutingHandler.getDefaultConsumedMediaTypes(method));
		}

		Operation operation = super.parseMethod(method, globalParameters, methodProduces, classProduces, methodConsumes,
				classConsumes, classSecurityRequirements, classExternalDocs, classTags, classServers, isSubResource,
				parentRequestBody, parentResponses, jsonViewAnnotation, classResponses);

		// Order matters for the description text: the public-API sentence is appended before the
		// permission sentences.
		appendImplicitProjectPathParam(method, operation);
		enhanceWithPublicApiInformation(operation, method);

		// Add the permission info to the description
		operation.setDescription(Objects.toString(operation.getDescription(), "") + getPermissionDescription(method));
		// Runs after the base reader, so a default response already declared through annotations
		// is kept; see appendDefaultResponse.
		appendApiResponses(operation.getResponses(), method, classProduces, methodProduces);
		return operation;
	}

	private static void appendImplicitProjectPathParam(Method method, Operation operation) {
		Path apiPath = ReflectionUtils.getAnnotation(method.getDeclaringClass(), Path.class);
		Path methodPath = ReflectionUtils.getAnnotation(method, Path.class);
		// Joins the class-level and method-level @Path values into one path so the check below
		// sees the full template.
		String operationPath = ReaderUtils.getPath(apiPath, methodPath, "", false);

		Map<String, String> regexMap = new LinkedHashMap<>();
		// parsePath moves regex parts of templates into regexMap, so a template such as {project:
		// [^/]+}/items becomes {project}/items and still matches below.
		operationPath = PathUtils.parsePath(operationPath, regexMap);
		if (operationPath.contains("{project}")) {
			Parameter parameter = new Parameter();
			parameter.setIn(PATH_PARAM_TYPE);
			parameter.name("project");
			parameter.description("The project alias or id.");
			// The schema pattern is taken from the project id regex, so the documented format
			// follows that regex.
			parameter.setSchema(new StringSchema().pattern(ProjectConfigurationUtils.PROJECT_ID_REGEX.pattern()));
			operation.addParametersItem(parameter);
		}
	}

	/**
	 * Tolerates a null document or one without paths, in which case it does nothing.
	 */
	private static void removeDuplicatedProjectParams(OpenAPI openAPI) {
		if (openAPI == null || openAPI.getPaths() == null) {
			return;
		}

		for (PathItem endpointDefinition : openAPI.getPaths().values()) {
			for (Operation operation : endpointDefinition.readOperations()) {
				if (operation.getParameters() == null) {
					continue;
				}
				// Only parameters located in the path and named exactly project are counted; query
				// or header parameters with that name are left alone.
				List<Parameter> projectPathParams = CollectionUtils.filter(operation.getParameters(),
						param -> PATH_PARAM_TYPE.equals(param.getIn()) && "project".equals(param.getName()));
				if (projectPathParams.size() >= 2) {
					// Every match after the first is passed to removeAll; for parameters [project,
					// id, project] the third entry is the one selected for removal.
					operation.getParameters().removeAll(projectPathParams.subList(1, projectPathParams.size()));
				}
			}
		}
	}

	/**
	 * Resolves the consumed media types itself and hands the base reader a single Consumes with no
	 * class-level value, so the base reader has nothing left to guess.
	 */
	@Override
	protected void processRequestBody(Parameter requestBodyParameter, Operation operation, Consumes methodConsumes,
									  Consumes classConsumes, List<Parameter> operationParameters, Annotation[] paramAnnotations, Type type,
									  JsonView jsonViewAnnotation, Map<String, Encoding> encodings) {
		// Default to our MIME types defined by the API, not a few, magically guessed MIME types in case both are missing.
		List<javax.ws.rs.core.MediaType> mimeTypes = getConsumedMediaTypesOrDefault(requestBodyParameter, methodConsumes, classConsumes);
		Consumes consumesOrDefault = buildConsumes(mimeTypes);

		// classConsumes is passed as null because consumesOrDefault already reflects
		// method-over-class precedence.
		super.processRequestBody(requestBodyParameter, operation, consumesOrDefault,
				null, operationParameters, paramAnnotations, type, jsonViewAnnotation, encodings);

		// Fix request bodies that could not be automatically assigned to a schema.
		if (requestBodyParameter != null && operation.getRequestBody() == null) {
			// The base reader left no request body even though a body parameter exists, so one is
			// built directly from that parameter's schema.
			io.swagger.v3.oas.models.media.Schema schema = requestBodyParameter
					.getSchema();
			Content content = new Content();
			MediaType mediaType = new MediaType()
					.schema(schema);
			// The same type list is passed as both class and method types; each type gets an entry
			// in the content carrying the parameter's schema.
			AnnotationsUtils.applyTypes(consumesOrDefault.value(),
					consumesOrDefault.value(), content, mediaType);
			operation.requestBody(
					new RequestBody().content(content));
		}
	}

	private static List<javax.ws.rs.core.MediaType> getConsumedMediaTypesOrDefault(Parameter requestBodyParameter, Consumes methodConsumes,
																				   Consumes classConsumes) {
		// Stream order gives the precedence, and findFirst takes the first non-null annotation;
		// for example, method null and class {"text/plain"} yields text/plain.
		Optional<String[]> mediaTypes = Stream.of(methodConsumes, classConsumes).filter(Objects::nonNull).findFirst().map(Consumes::value);
		if (mediaTypes.isPresent()) {
			return CollectionUtils.map(mediaTypes.get(), javax.ws.rs.core.MediaType::valueOf);
		}
		// Reached only when neither annotation exists, and then needs a non-null body parameter
		// with a schema. The exact class is compared, so a subclass of one of these schema types
		// falls to the general default.
		if (PRIMITIVE_SCHEMA_CLASSES.contains(requestBodyParameter.getSchema().getClass())) {
			return VersionRoutingHandler.DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES;
		}
		return VersionRoutingHandler.DEFAULT_CONSUMED_MEDIA_TYPES;
	}

	/**
	 * Appends the default response and the authentication and authorization
	 * error responses.
	 */
	private static void appendApiResponses(ApiResponses responses, Method method, Produces classProduces,
										   Produces methodProduces) {
		// Responses build up step by step. RequiresNoLogin keeps only the default response,
		// RequiresNoPermission adds 401, and any other method also gets 403.
		appendDefaultResponse(responses, method, classProduces, methodProduces);
		if (ReflectionUtils.getAnnotation(method, RequiresNoLogin.class) != null) {
			return;
		}
		responses.addApiResponse("401", response(
				"No authentication header was provided or the credentials were invalid.", null));
		if (ReflectionUtils.getAnnotation(method, RequiresNoPermission.class) != null) {
			return;
		}
		responses.addApiResponse("403", response(
				"The user is authenticated, but does not have the necessary permissions to access the endpoint.",
				null));
		if (ReflectionUtils.getAnnotation(method, RequiresProjectPermission.class) != null) {
			responses.addApiResponse("404", response("The project does not exist.", null));
		}
		// Both 404 texts use the same key, so a method with both project and user permissions ends
		// up with the user text.
		if (ReflectionUtils.getAnnotation(method, RequiresUserPermission.class) != null) {
			responses.addApiResponse("404", response("The user does not exist.", null));
		}
	}

	/**
	 * Documents the method's return type as the default response, unless a default already exists
	 * or the type is ignored.
	 */
	private static void appendDefaultResponse(ApiResponses responses, Method method, Produces classProduces,
											  Produces methodProduces) {
		Type returnType = method.getGenericReturnType();
		if (responses.getDefault() == null) {
			if (!isIgnoredClass(method.getReturnType().getName())) {
				Content content = new Content();
				Schema returnTypeSchema = new Schema();
				// resolveAsRef(true) asks the converter for a reference-style schema; if nothing
				// resolves, the empty Schema created above is used.
				ResolvedSchema resolvedSchema = ModelConverters.getInstance()
						.resolveAsResolvedSchema(new AnnotatedType(returnType).resolveAsRef(true));
				if (resolvedSchema.schema != null) {
					returnTypeSchema = resolvedSchema.schema;
				}
				MediaType mediaType = new MediaType().schema(returnTypeSchema);
				// A missing annotation is treated as an empty type array, so only the annotation
				// that is present contributes media types.
				AnnotationsUtils.applyTypes(classProduces == null ? new String[0] : classProduces.value(),
						methodProduces == null ? new String[0] : methodProduces.value(), content, mediaType);

				responses._default(new io.swagger.v3.oas.models.responses.ApiResponse().description("default response")
						.content(content));
			}
		}
	}

	/**
	 * Compares against the raw Class.getName() value; an empty name also counts as ignored.
	 */
	private static boolean isIgnoredClass(String rawClassName) {
		if (StringUtils.isEmpty(rawClassName)) {
			return true;
		}

		// Array class names from getName() start with "[", e.g. "[Ljava.lang.String;".
		boolean ignore = rawClassName.startsWith("[");
		ignore = ignore || rawClassName.startsWith("javax.ws.rs.");
		// void.class.getName() is "void", so methods without a return value get no default
		// response.
		ignore = ignore || rawClassName.equalsIgnoreCase("void");
		ignore = ignore || ModelConverters.getInstance().isRegisteredAsSkippedClass(rawClassName);
		// Any java.lang type, such as java.lang.String or java.lang.Object, is skipped.
		ignore = ignore || rawClassName.startsWith("java.lang.");
		return ignore;
	}

	/**
	 * Content is attached only when non-null; every call here passes null, so the error responses
	 * are description-only.
	 */
	private static io.swagger.v3.oas.models.responses.ApiResponse response(String description,
																		   Content content) {
		io.swagger.v3.oas.models.responses.ApiResponse apiResponse = new io.swagger.v3.oas.models.responses.ApiResponse();
		if (content != null) {
			apiResponse.setContent(content);
		}
		apiResponse.setDescription(description);
		return apiResponse;
	}

	/**
	 * Creates an instance of type {@link Produces} with the produced {@link javax.ws.rs.core.MediaType}s.
	 */
	private Produces buildProduces(List<javax.ws.rs.core.MediaType> mediaTypes) {
		// An anonymous annotation instance; value() converts the captured list again on each call.
		return new Produces() {
			@Override
			public Class<? extends Annotation> annotationType() {
				return Produces.class;
			}

			@Override
			public String[] value() {
				return mediaTypes.stream().map(javax.ws.rs.core.MediaType::toString).toArray(String[]::new);
			}
		};
	}

	/**
	 * Creates an instance of type {@link Consumes} with the consumed {@link javax.ws.rs.core.MediaType}s.
	 */
	private Consumes buildConsumes(List<javax.ws.rs.core.MediaType> mediaTypes) {
		return new Consumes() {
			@Override
			public Class<? extends Annotation> annotationType() {
				return Consumes.class;
			}

			@Override
			public String[] value() {
				return mediaTypes.stream().map(javax.ws.rs.core.MediaType::toString).toArray(String[]::new);
			}
		};
	}

	/**
	 * Looks for PublicApi on the method or its class; without it the operation is left unchanged.
	 */
	private static void enhanceWithPublicApiInformation(Operation operation, Method method) {
		PublicApi publicApi = ServiceAnnotationUtils.getMethodOrClassAnnotation(PublicApi.class, method);
		if (publicApi == null) {
			return;
		}
		operation.setDeprecated(ServiceAnnotationUtils.isDeprecated(publicApi));
		operation.setDescription(Objects.toString(operation.getDescription(), "") + getPublicApiDescription(publicApi));
	}

	/**
	 * Checks whether the service should be hidden from the documentation
	 */
	protected boolean shouldHideService(Method method) {
		return ServiceAnnotationUtils.getServiceType(method) == EServiceType.WEB_UI;
	}

	/**
	 * Each annotation contributes one newline-prefixed sentence in this fixed order, and absent
	 * annotations add an empty string. For example, RequiresProjectPermission with permissions
	 * named A and B yields "\nThe API requires the user to have A, B permissions on the project."
	 */
	private static String getPermissionDescription(Method method) {
		String description = getDescription(method, RequiresProjectPermission.class, annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.value()).map(p -> p.readableName).collect(Collectors.joining(", ")) + " permissions on the " + "project" + ".");
		description += getDescription(method, RequiresGlobalPermission.class, annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.value()).map(p -> p.readableName).collect(Collectors.joining(", ")) + " permissions.");
		description += getDescription(method, RequiresUserPermission.class, annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.value()).map(p -> p.readableName).collect(Collectors.joining(", ")) + " permissions on the " + annotation.entityPathParameter() + ".");
		// The sentence combines the permission names, the scope's readable name and the
		// annotation's entity path parameter name.
		description += getDescription(method, RequiresBasicPermission.class, annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.permissions()).map(p -> p.readableName).collect(Collectors.joining(", ")) + " permissions on the " + annotation.scope().readableName + " " + annotation.entityPathParameter() + ".");
		description += getDescription(method, RequiresComplexPermission.class, annotation -> "\n" + annotation.value().getDescription());
		description += getDescription(method, RequiresNoPermission.class, annotation -> "\n" + annotation.description());
		description += getDescription(method, RequiresNoLogin.class, annotation -> "\n" + annotation.description());
		return description;
	}

	/**
	 * Returns an empty string when the annotation is absent from the method, so results can be
	 * concatenated unconditionally.
	 */
	private static <A extends Annotation> String getDescription(Method method, Class<A> annotationClass, Function<A, String> descriptionProvider) {
		A permissionAnnotation = ReflectionUtils.getAnnotation(method, annotationClass);
		if (permissionAnnotation == null) {
			return "";
		}
		return descriptionProvider.apply(permissionAnnotation);
	}

	/**
	 * Builds a sentence from since() and, when ServiceAnnotationUtils reports the annotation as
	 * deprecated, appends a clause with deprecatedSince() before the closing period.
	 */
	private static String getPublicApiDescription(PublicApi annotation) {
		String description = "\nThis service is public API since Melnevo " + annotation.since();
		if (ServiceAnnotationUtils.isDeprecated(annotation)) {
			description += " and has been marked deprecated starting with Melnevo " + annotation.deprecatedSince();
		}
		return description + ".";
	}

}
