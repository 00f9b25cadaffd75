/*
 * Holds the address and login of another instance of this server, read and written by Jackson
 * through the annotated creator and fields. The access key goes into storage, but answers drop it
 * because their JSON provider honours the JAXB annotation. toServerDetails hands all three values
 * on unchanged for calls to that instance.
 */
package com.melnevo.index.admin.instance_import;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlTransient;

import org.solmerio.engine.service.shared.client.ServerDetails;

/** The URL of another instance of this server and the login used there. */
public class InstanceCredentials {

	/** The URL. */
	@JsonProperty("melnevoUrl")
	private final String melnevoUrl;

	/** The user name. */
	@JsonProperty("username")
	private final String username;

	/**
	 * The access key (or password). Stored, but left out of answers: the services' JSON provider honours JAXB
	 * annotations, the storage's mapper does not.
	 */
	@XmlTransient
	@JsonProperty("accessToken")
	private final String accessToken;

	/** Constructor. */
	@JsonCreator
	public InstanceCredentials(@JsonProperty("melnevoUrl") String melnevoUrl,
			@JsonProperty("username") String username, @JsonProperty("accessToken") String accessToken) {
		this.melnevoUrl = melnevoUrl;
		this.username = username;
		this.accessToken = accessToken;
	}

	/** Returns the URL. */
	public String getMelnevoUrl() {
		return melnevoUrl;
	}

	/** Returns the server details for calls to the instance. */
	public ServerDetails toServerDetails() {
		// The access key is passed along even though answers leave it out, so a loaded object can
		// still make remote calls.
		return new ServerDetails(melnevoUrl, username, accessToken);
	}
}
