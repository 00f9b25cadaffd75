/*
 * Holds one pre-commit upload as two mutable collections that both start empty. Callers fill them
 * in place through the getters.
 */
package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The files of a pre-commit upload: the contents of added and changed files by uniform path, and the deleted paths. */
public class PreCommitUploadData {

	/** The contents of added and changed files by uniform path. */
	private Map<String, String> uniformPathToContentMap = new HashMap<>();

	/** The deleted uniform paths. */
	private List<String> deletedUniformPaths = new ArrayList<>();

	/** Returns the contents by uniform path. */
	public Map<String, String> getUniformPathToContentMap() {
		// The map itself is returned, not a copy, so additions through it change this upload.
		return uniformPathToContentMap;
	}

	/** Returns the deleted uniform paths. */
	public List<String> getDeletedUniformPaths() {
		return deletedUniformPaths;
	}

	/** Returns whether both parts are set. */
	public boolean isValid() {
		// Empty collections count as valid; only a null map or list fails the check.
		return uniformPathToContentMap != null && deletedUniformPaths != null;
	}
}
