/*
 * Mutable, JSON-serialized bucket that gathers file infos under a shared name, in the order they
 * are added.
 */
package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A group of files that share a property, e.g. their name. */
public class FileGroup {

	/** The shared property. */
	@JsonProperty("name")
	private final String name;

	/** The files. */
	@JsonProperty("files")
	final List<CodeFileInfo> files = new ArrayList<>();

	/** Constructor. */
	public FileGroup(String name) {
		this.name = name;
	}

	/** Adds the file. */
	public void addFileInfo(CodeFileInfo fileInfo) {
		files.add(fileInfo);
	}

	/** Returns the {@link #name}. */
	public String getName() {
		return name;
	}

	/** Returns the {@link #files}. */
	public List<CodeFileInfo> getFiles() {
		// Returns the live list, so changes made by the caller show up in the group and in its
		// JSON.
		return files;
	}
}
