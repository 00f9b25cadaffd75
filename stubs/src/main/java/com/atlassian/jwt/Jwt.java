// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which is not served: a verified token.
package com.atlassian.jwt;

/** A verified JWT: its issuer and its claims as JSON. */
public class Jwt {

	/** The issuer. */
	private final String issuer;

	/** The claims as JSON. */
	private final String jsonPayload;

	/** Constructor. */
	public Jwt(String issuer, String jsonPayload) {
		this.issuer = issuer;
		this.jsonPayload = jsonPayload;
	}

	/** Returns the issuer. */
	public String getIssuer() {
		return issuer;
	}

	/** Returns the claims as JSON. */
	public String getJsonPayload() {
		return jsonPayload;
	}
}
