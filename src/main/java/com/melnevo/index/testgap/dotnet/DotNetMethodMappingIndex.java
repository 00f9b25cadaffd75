/*
 * Maps .NET methods, identified by assembly name and metadata token, to their source locations in
 * a key-value store. The store is either one obtained by name through IndexBase or a view handed
 * to the constructor. setValues writes the mappings, getSourceLocations resolves profiler-reported
 * methods with one lookup each, and getAllEntries lists the whole store. Values are SourceLocation
 * objects serialized through the base class.
 */
package com.melnevo.index.testgap.dotnet;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

import eu.cqse.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

/**
 * The methods of a project's uploaded .NET debug info, historized by upload commit: the key "ASSEMBLY#!#TOKEN" (the
 * assembly's name and the method's metadata token in decimal) mapped to the method's source location. The store is
 * "dot-net-method-mappings"; the upload services read its commits through a branching layer.
 */
public class DotNetMethodMappingIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE_NAME = "dot-net-method-mappings";

	/** The separator of assembly name and method token in a key. */
	public static final String KEY_SEPARATOR = "#!#";

	/** The view of the store given on construction, or null to open the store of this index. */
	private final IStore store;

	/** Constructor used by the storage system. */
	public DotNetMethodMappingIndex() {
		this(null);
	}

	/** Constructor on a view of the store, e.g. of one commit. */
	public DotNetMethodMappingIndex(IStore store) {
		this.store = store;
	}

	/** Stores the source locations of the method keys. */
	public void setValues(PairList<String, SourceLocation> mappings) throws StorageException {
		IStore mappingStore = getStore();
		for (int i = 0; i < mappings.size(); i++) {
			// Keys are written as given, so they must already have the assembly, KEY_SEPARATOR,
			// token form that getSourceLocations builds.
			mappingStore.put(StringUtils.stringToBytes(mappings.getFirst(i)), serializeValue(mappings.getSecond(i)));
		}
	}

	/** Returns all method keys with their source locations, sorted by key. */
	public PairList<String, SourceLocation> getAllEntries() throws StorageException {
		List<byte[][]> raw = new ArrayList<>();
		// Raw key and value pairs are gathered during the scan and converted only afterwards,
		// outside the scan callback.
		getStore().scan(new byte[0], (key, value) -> raw.add(new byte[][] { key, value }));
		PairList<String, SourceLocation> result = new PairList<>();
		for (byte[][] entry : raw) {
			result.add(StringUtils.bytesToString(entry[0]), deserializeValue(entry[1], SourceLocation.class));
		}
		return result;
	}

	/** Returns the source location of each executed method, in order, with null for a method without mapping. */
	public List<SourceLocation> getSourceLocations(List<ProfilerIdFeature> features) throws StorageException {
		IStore mappingStore = getStore();
		List<SourceLocation> locations = new ArrayList<>();
		for (ProfilerIdFeature feature : features) {
			// E.g. assembly "App" with token 42 gives the key "App#!#42".
			byte[] value = mappingStore.get(StringUtils
					.stringToBytes(feature.getAssemblyName() + KEY_SEPARATOR + feature.getMethodToken()));
			// The null keeps the result index-aligned with the features, so position i always
			// belongs to feature i; an empty feature list gives an empty result.
			locations.add(value == null ? null : deserializeValue(value, SourceLocation.class));
		}
		return locations;
	}

	/** Returns the store. */
	private IStore getStore() throws StorageException {
		// A store view given at construction takes precedence. Otherwise the store is requested
		// from openStore on each call.
		if (store != null) {
			return store;
		}
		return openStore(STORE_NAME);
	}
}
