/*
 * Keeps the descriptions and groups that external analysis tools report, each kind in its own
 * store, under the key of tool name, a zero character and the type id or group name. The per-tool
 * readers scan for the tool's prefix and the all-tools readers scan with an empty prefix. The
 * single readers, writers and removers build the full key through createKey, so every method
 * depends on that one layout.
 */
package com.melnevo.index.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The external findings descriptions and groups, per analysis tool. */
public class ExternalFindingsGroupDescriptionIndex extends IndexBase implements IGlobalIndex {

	/** Store of the descriptions, by tool and type id. */
	private static final String DESCRIPTIONS_STORE = "descriptions";

	/** Store of the groups, by tool and name. */
	private static final String GROUPS_STORE = "groups";

	/** Returns the descriptions of the tool, by type id. */
	public List<ExternalFindingsDescription> getDescriptions(EAnalysisTool tool) throws StorageException {
		// The zero character after the tool name keeps out entries of any tool whose name merely
		// starts with this one's; without it, a scan for a tool named A would also return those of
		// a tool named AB.
		return readAll(DESCRIPTIONS_STORE, tool.name() + "\0", ExternalFindingsDescription.class);
	}

	/** Returns the descriptions of all tools. */
	public List<ExternalFindingsDescription> getAllDescriptions() throws StorageException {
		return readAll(DESCRIPTIONS_STORE, "", ExternalFindingsDescription.class);
	}

	/** Returns the description of the type id for the tool, or null. */
	public ExternalFindingsDescription getDescription(String typeId, EAnalysisTool tool) throws StorageException {
		return read(DESCRIPTIONS_STORE, tool, typeId, ExternalFindingsDescription.class);
	}

	/** Stores the descriptions for the tool, replacing those of the same type ids. */
	public void storeDescriptions(List<ExternalFindingsDescription> descriptions, EAnalysisTool tool)
			throws IOException, StorageException {
		IStore store = openStore(DESCRIPTIONS_STORE);
		for (ExternalFindingsDescription description : descriptions) {
			// Each description is written under its type id. Descriptions of the tool that are not
			// in the list stay stored, and if two in the list share a type id, the later one wins;
			// an empty list writes nothing.
			store.put(createKey(tool, description.getTypeId()), serializeValue(description));
		}
	}

	/** Removes the description of the type id for the tool. */
	public void deleteDescription(String typeId, EAnalysisTool tool) throws StorageException {
		openStore(DESCRIPTIONS_STORE).remove(createKey(tool, typeId));
	}

	/** Returns the groups of the tool, by name. */
	public List<ExternalAnalysisGroup> getGroups(EAnalysisTool tool) throws StorageException {
		return readAll(GROUPS_STORE, tool.name() + "\0", ExternalAnalysisGroup.class);
	}

	/** Returns the groups of all tools. */
	public List<ExternalAnalysisGroup> getAllGroups() throws StorageException {
		return readAll(GROUPS_STORE, "", ExternalAnalysisGroup.class);
	}

	/** Returns the group of the name for the tool, or null. */
	public ExternalAnalysisGroup getGroup(String groupName, EAnalysisTool tool) throws StorageException {
		return read(GROUPS_STORE, tool, groupName, ExternalAnalysisGroup.class);
	}

	/** Stores the groups for the tool, replacing those of the same names. */
	public void storeGroups(List<ExternalAnalysisGroup> groups, EAnalysisTool tool)
			throws IOException, StorageException {
		IStore store = openStore(GROUPS_STORE);
		for (ExternalAnalysisGroup group : groups) {
			// As with descriptions, only the groups in the list are written, keyed by group name,
			// and a later duplicate replaces an earlier one.
			store.put(createKey(tool, group.getGroupName()), serializeValue(group));
		}
	}

	/** Removes the group of the name for the tool. */
	public void deleteGroup(String groupName, EAnalysisTool tool) throws StorageException {
		openStore(GROUPS_STORE).remove(createKey(tool, groupName));
	}

	/** Reads the value of the tool and name from the store, or null. */
	private <T> T read(String storeName, EAnalysisTool tool, String name, Class<T> type) throws StorageException {
		// A missing key gives null rather than an exception, so callers must check the result.
		byte[] value = openStore(storeName).get(createKey(tool, name));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, type);
	}

	/** Reads all values of the store whose key starts with the prefix, in key order. */
	private <T> List<T> readAll(String storeName, String prefix, Class<T> type) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// The scan only collects raw values; they are turned into objects after it ends, one per
		// key, in the order the scan returned them.
		openStore(storeName).scan(StringUtils.stringToBytes(prefix), (key, value) -> values.add(value));
		List<T> result = new ArrayList<>();
		for (byte[] value : values) {
			result.add(deserializeValue(value, type));
		}
		return result;
	}

	/** Returns the key of a name for a tool. */
	private static byte[] createKey(EAnalysisTool tool, String name) {
		// Example: a tool named X and the name "id1" give the bytes of "X", a zero character and
		// "id1".
		return StringUtils.stringToBytes(tool.name() + "\0" + name);
	}
}
