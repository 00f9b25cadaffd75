/*
 * Holds one parsed request: the method, the target path after the service id, a map from parameter
 * name to all its values, the raw body with its content type, and whether the caller accepts HTML.
 * The parameter accessors all read the first value through getStringParameter and differ in how
 * they treat absence and bad text. Some return a default, some throw the service's checked
 * BadRequestException, and the long and double readers throw the unchecked JAX-RS
 * BadRequestException instead.
 */
package org.solmerio.engine.service.core;

import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A request to a service on {@link org.solmerio.engine.service.base.SolmeRioServiceBase}. */
public class HttpQuery {

	/** The HTTP method. */
	private final EHttpMethod method;

	/** The path after the service id, without leading slash. */
	private final String target;

	/** The query and form parameters. */
	private final Map<String, List<String>> parameters;

	/** The request body. */
	private final byte[] content;

	/** The content type of the request body, or null. */
	private final String contentType;

	/** Whether the caller is a browser, i.e. accepts HTML. */
	private final boolean interactive;

	/** Constructor. */
	public HttpQuery(EHttpMethod method, String target, Map<String, List<String>> parameters, byte[] content) {
		// Without these arguments the content type is null and the caller counts as
		// non-interactive.
		this(method, target, parameters, content, null, false);
	}

	/** Constructor with the content type of the body and whether the caller is a browser. */
	public HttpQuery(EHttpMethod method, String target, Map<String, List<String>> parameters, byte[] content,
			String contentType, boolean interactive) {
		this.method = method;
		this.target = target;
		this.parameters = parameters;
		this.content = content;
		this.contentType = contentType;
		this.interactive = interactive;
	}

	/** Throws unless the request uses one of the methods. */
	public void checkMethod(EHttpMethod... allowedMethods) throws MethodNotSupportedException {
		// For example checkMethod(GET, POST) on a DELETE request throws with a message listing
		// [GET, POST], which is answered with 405.
		if (!Arrays.asList(allowedMethods).contains(method)) {
			throw new MethodNotSupportedException("Method " + method + " is not supported, only "
					+ Arrays.toString(allowedMethods) + ".");
		}
	}

	/** Returns the HTTP method. */
	public EHttpMethod getMethod() {
		return method;
	}

	/** Returns the path after the service id, without leading slash. */
	public String getTarget() {
		return target;
	}

	/** Returns the path after the service id as a uniform path. */
	public UniformPath getTargetAsUniformPath() {
		return new UniformPath(target);
	}

	/** Returns all values of the parameter, or null if it is not given. */
	public List<String> getStringListParameter(String name) {
		return parameters.get(name);
	}

	/** Returns the first value of the parameter, or null. */
	public String getStringParameter(String name) {
		List<String> values = parameters.get(name);
		// A name present with an empty value list counts as absent here, although hasParameter
		// reports it as given.
		if (values == null || values.isEmpty()) {
			return null;
		}
		return values.get(0);
	}

	/** Returns the first value of the parameter; a missing or empty one is a bad request. */
	public String getRequiredStringParameter(String name) throws BadRequestException {
		String value = getStringParameter(name);
		// Unlike requireParameter, this also rejects an empty first value such as the one in
		// "?name=".
		if (value == null || value.isEmpty()) {
			throw new BadRequestException("Missing required parameter: " + name);
		}
		return value;
	}

	/** Returns the first value of the parameter, or the default value if it is not given. */
	public String getStringParameter(String name, String defaultValue) {
		String value = getStringParameter(name);
		// Only absence yields the default; an empty value is returned as the empty string.
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/** Returns whether the parameter is given as "true" or without a value. */
	public boolean getBooleanParameter(String name) {
		String value = getStringParameter(name);
		// "?flag" and "?flag=TRUE" give true, while "?flag=1" or "?flag=yes" give false, since
		// Boolean.parseBoolean accepts only "true" in any letter case.
		return value != null && (value.isEmpty() || Boolean.parseBoolean(value));
	}

	/** Returns whether the parameter is given as "true" or without a value; the default value if it is not given. */
	public boolean getBooleanParameter(String name, boolean defaultValue) {
		// The default applies only when no value exists; a given value such as "no" yields false
		// even with a default of true.
		return getStringParameter(name) == null ? defaultValue : getBooleanParameter(name);
	}

	/** Returns the integers of all values of the parameter, each value a comma-separated list; empty if not given. */
	public List<Integer> getIntegerListParameter(String name) throws BadRequestException {
		List<Integer> result = new ArrayList<>();
		// Values ["1, 2", "3"] give [1, 2, 3]; each part is trimmed, and an empty part, as in
		// "1,,2", is not an integer and fails the whole call.
		for (String value : parameters.getOrDefault(name, List.of())) {
			for (String part : value.split(",")) {
				try {
					result.add(Integer.parseInt(part.trim()));
				} catch (NumberFormatException e) {
					throw new BadRequestException("The parameter '" + name + "' holds a value that is no integer: " + part);
				}
			}
		}
		return result;
	}

	/** Returns whether the parameter is given. */
	public boolean hasParameter(String name) {
		return parameters.containsKey(name);
	}

	/** Returns the parameter as an int, or the default value if it is not given; no number is a bad request. */
	public int getIntParameter(String name, int defaultValue) {
		// Parses through getLongParameter, so the same trimming, default and error apply.
		return (int) getLongParameter(name, defaultValue);
	}

	/** Returns the parameter as a long, or the default value if it is not given; no number is a bad request. */
	public long getLongParameter(String name, long defaultValue) {
		String value = getStringParameter(name);
		try {
			// Surrounding spaces are trimmed, so " 42 " gives 42; when the parameter is absent,
			// the default is returned without parsing.
			return value == null ? defaultValue : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new javax.ws.rs.BadRequestException("The parameter '" + name + "' is no integer: " + value);
		}
	}

	/** Returns the parameter as a double, or the default value if it is not given; no number is a bad request. */
	public double getDoubleParameter(String name, double defaultValue) {
		String value = getStringParameter(name);
		try {
			return value == null ? defaultValue : Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new javax.ws.rs.BadRequestException("The parameter '" + name + "' is no number: " + value);
		}
	}

	/** Throws unless the parameter is given. */
	public void requireParameter(String name) throws BadRequestException {
		if (getStringParameter(name) == null) {
			throw new BadRequestException("The parameter '" + name + "' is missing.");
		}
	}

	/** Returns the request body as UTF-8 text. */
	public String getContent() {
		// Decodes the whole body as UTF-8 on every call.
		return new String(content, StandardCharsets.UTF_8);
	}

	/** Returns the request body as it came, e.g. for binary multipart uploads. */
	public byte[] getRawContent() {
		return content;
	}

	/** Returns the parts of the multipart/form-data body that carry the parameter name, in order. */
	public List<LazyMultiPartContent> getMultiPartData(String parameterName) {
		return HttpRequestUtils.getMultipartDataForParameterName(parameterName, this);
	}

	/** Returns the content type of the request body, or null. */
	public String getContentType() {
		return contentType;
	}

	/** Returns whether the caller is a browser, i.e. accepts HTML. */
	public boolean isInteractive() {
		return interactive;
	}

	/** Returns the values of the query and form parameters by name. */
	public Map<String, String[]> getParameters() {
		Map<String, String[]> result = new LinkedHashMap<>();
		// Builds a new map on each call, copying each value list to an array and keeping the
		// iteration order of the parameter map.
		parameters.forEach((name, values) -> result.put(name, values.toArray(new String[0])));
		return result;
	}
}
