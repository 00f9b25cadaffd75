/*
 * Stores serialized source maps under a key of application version and generated file name, and
 * decodes their mapping text on each read. putMapping and getSourceMap both build keys through
 * toKey, so writer and reader agree on the layout.
 */
package com.melnevo.index.testgap.javascript;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils;

/**
 * The source maps uploaded for a project, historized: per application version and generated file, the source map
 * that maps the generated file back to the original sources.
 */
public class JavaScriptSourceMappingIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	public static final String STORE = "mappings";

	/** Stores the source map of the generated file in the application version, replacing any stored before. */
	public void putMapping(String appVersion, String generatedFileName, JavaScriptSourceMap sourceMap)
			throws StorageException {
		openStore(STORE).put(toKey(appVersion, generatedFileName), serializeValue(sourceMap));
	}

	/**
	 * Returns the source map of the generated file in the application version, with its mappings decoded, or null if
	 * none is stored.
	 */
	public JavaScriptSourceMap getSourceMap(String appVersion, String generatedFileName) throws StorageException {
		byte[] value = openStore(STORE).get(toKey(appVersion, generatedFileName));
		if (value == null) {
			return null;
		}
		// The decoded mapping is derived here from the mapping text after each deserialization, so
		// callers always get it filled in.
		JavaScriptSourceMap sourceMap = deserializeValue(value, JavaScriptSourceMap.class);
		try {
			sourceMap.setDecodedMapping(JavaScriptSourceMapUtils.decodeSourceMap(sourceMap.getMappings()));
		} catch (SolmeRioException e) {
			// A decoding failure is reported as StorageException, so callers handle a broken entry
			// and a failed read through the same exception type.
			throw new StorageException("Stored source map of " + generatedFileName + " is invalid: " + e.getMessage(),
					e);
		}
		return sourceMap;
	}

	/** Returns the key of the generated file in the application version. */
	private static byte[] toKey(String appVersion, String generatedFileName) {
		// The NUL separator keeps apart pairs whose plain concatenations would be equal, e.g.
		// version "1" with file "0/a.js" and version "10" with file "/a.js".
		return StringUtils.stringToBytes(appVersion + "\0" + generatedFileName);
	}
}
