/*
 * Pairs a .NET program version with its commit for JSON output, where Jackson writes the private
 * fields under their JsonProperty names.
 */
package com.melnevo.index.testgap.dotnet;

import org.solmerio.engine.index.shared.CommitDescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A version of a .NET program and the commit it belongs to. */
public class DotNetVersionInfo {

	/** The version. */
	@JsonProperty("version")
	private final String version;

	/** The commit of the version. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Constructor. */
	public DotNetVersionInfo(String version, CommitDescriptor commit) {
		this.version = version;
		this.commit = commit;
	}
}
