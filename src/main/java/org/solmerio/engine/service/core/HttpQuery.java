package org.solmerio.engine.service.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.shared.EHttpMethod;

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

	/** Constructor. */
	public HttpQuery(EHttpMethod method, String target, Map<String, List<String>> parameters, byte[] content) {
		this.method = method;
		this.target = target;
		this.parameters = parameters;
		this.content = content;
	}

	/** Throws unless the request uses one of the methods. */
	public void checkMethod(EHttpMethod... allowedMethods) throws MethodNotSupportedException {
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

	/** Returns the first value of the parameter, or null. */
	public String getStringParameter(String name) {
		List<String> values = parameters.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		return values.get(0);
	}

	/** Returns the first value of the parameter, or the default value if it is not given. */
	public String getStringParameter(String name, String defaultValue) {
		String value = getStringParameter(name);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/** Returns whether the parameter is given as "true" or without a value. */
	public boolean getBooleanParameter(String name) {
		String value = getStringParameter(name);
		return value != null && (value.isEmpty() || Boolean.parseBoolean(value));
	}

	/** Throws unless the parameter is given. */
	public void requireParameter(String name) throws BadRequestException {
		if (getStringParameter(name) == null) {
			throw new BadRequestException("The parameter '" + name + "' is missing.");
		}
	}

	/** Returns the request body as UTF-8 text. */
	public String getContent() {
		return new String(content, StandardCharsets.UTF_8);
	}
}
