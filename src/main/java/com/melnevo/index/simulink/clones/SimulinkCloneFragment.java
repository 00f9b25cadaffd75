/*
 * Holds one clone fragment as a content hash plus block names, serialized by Jackson through the
 * creator constructor. It also builds the raw key under which the fragments of one subsystem are
 * stored.
 */
package com.melnevo.index.simulink.clones;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.digest.MD5Digest;

/** A clone fragment of a Simulink subsystem: the names of its blocks and the hash of their content. */
public class SimulinkCloneFragment {

	/** The hash of the fragment's content. */
	@JsonProperty("hash")
	private final MD5Digest hash;

	/** The names of the fragment's blocks, within the subsystem. */
	@JsonProperty("blockNames")
	private final List<String> blockNames;

	/** Constructor. */
	@JsonCreator
	public SimulinkCloneFragment(@JsonProperty("hash") MD5Digest hash,
			@JsonProperty("blockNames") List<String> blockNames) {
		this.hash = hash;
		this.blockNames = blockNames;
	}

	/** Returns the key of the fragments of the subsystem at the location in the model at the uniform path. */
	public static String buildRawKey(String uniformPath, String location) {
		// Joins the two parts with "#"; for example "models/a.mdl" and "a/Sub" give
		// "models/a.mdl#a/Sub".
		return uniformPath + "#" + location;
	}

	/** Returns the hash of the fragment's content. */
	public MD5Digest getHash() {
		return hash;
	}

	/** Returns the names of the fragment's blocks. */
	public List<String> getBlockNames() {
		// Returns the list it was given, not a copy.
		return blockNames;
	}
}
