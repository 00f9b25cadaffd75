/*
 * Describes a call to another server's service as a factory for the Apache request plus the format
 * that reads the answer; get and post build it, and with sends it. The factory runs anew on each
 * send, so one HttpRequest can be sent several times, each with a fresh request and, for POST, a
 * freshly serialized body. with adds Basic credentials, executes the request, and turns transport,
 * status and reading failures into ServiceCallException.
 */
package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/** A request to a service of another instance of this server, and the reading of its answer. */
public class HttpRequest<T> {

	/** Creates the request. */
	private final Supplier<HttpRequestBase> requestFactory;

	/** Reads the answer. */
	private final IDeserializationFormat<T> answerFormat;

	/** Constructor. */
	private HttpRequest(Supplier<HttpRequestBase> requestFactory, IDeserializationFormat<T> answerFormat) {
		this.requestFactory = requestFactory;
		this.answerFormat = answerFormat;
	}

	/** Returns a GET request of the URI. */
	public static <T> HttpRequest<T> get(IDeserializationFormat<T> answerFormat, URI uri) {
		return new HttpRequest<>(() -> new HttpGet(uri), answerFormat);
	}

	/** Returns a POST request of the body to the URI. */
	public static <B, T> HttpRequest<T> post(ISerializationFormat<B> bodyFormat, B body,
			IDeserializationFormat<T> answerFormat, URI uri) {
		// The body is serialized inside the supplier, so this happens at send time rather than
		// when post is called.
		return new HttpRequest<>(() -> {
			HttpPost post = new HttpPost(uri);
			post.setEntity(bodyFormat.serialize(body));
			return post;
		}, answerFormat);
	}

	/**
	 * Sends the request to the server, logged in with HTTP Basic, and returns the answer read. Throws if the server
	 * cannot be reached, answers with an error status or with a body that cannot be read.
	 */
	public static <T> T with(ServerDetails serverDetails, HttpRequest<T> request) throws ServiceCallException {
		HttpRequestBase httpRequest = request.requestFactory.get();
		// The header holds the Base64 of "user:accessKey" in UTF-8. For example, user u with key k
		// sends "Basic dTpr".
		httpRequest.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(
				(serverDetails.getUsername() + ":" + serverDetails.getAccessKey()).getBytes(StandardCharsets.UTF_8)));
		// A new client is created for each call and closed together with the response when the
		// block ends.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(httpRequest)) {
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check so that error answers can quote it. A
			// response without an entity counts as an empty body.
			String body = response.getEntity() == null ? ""
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// Any status of 300 or more, such as 404 or 500, fails, and the status is kept in the
			// exception for getStatusCode.
			if (status >= 300) {
				throw new ServiceCallException("The call of " + httpRequest.getURI() + " answered " + status + ": " + body,
						null, status);
			}
			return request.answerFormat.deserialize(body);
		} catch (IOException e) {
			// Network and I/O errors carry status 0, because no answer status is known.
			throw new ServiceCallException("Could not call " + httpRequest.getURI() + ": " + e.getMessage(), e);
		} catch (SolmeRioException e) {
			// Reached when the answer format cannot read the body, such as JSON or XML it rejects,
			// and also carries status 0.
			throw new ServiceCallException("Could not read the answer of " + httpRequest.getURI() + ": " + e.getMessage(),
					e);
		}
	}
}
