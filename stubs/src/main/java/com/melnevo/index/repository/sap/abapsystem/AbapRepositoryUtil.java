// Stand-in for the analysis engine's remote calls (RFC) to an SAP NetWeaver ABAP system. The SAP system is a folder
// on this machine: its ABAP sources are the "*.abap" files in it, and its table /CQSE/ABAPEXP (the export history
// ids with their lock flag) is the file CQSE_ABAPEXP.properties in it.
package com.melnevo.index.repository.sap.abapsystem;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;

/** Reads the ABAP sources of an SAP system and sets and clears the lock flag of its export history ids. */
public class AbapRepositoryUtil {

	/** The sy-subrc of an UPDATE that changed a row. */
	public static final int CLEAR_LOCK_SUCCESS_RETURN_CODE = 0;

	/** The sy-subrc of an UPDATE that found no row. */
	private static final int NO_ROW_RETURN_CODE = 4;

	/** The file of the table /CQSE/ABAPEXP in the SAP system's folder. */
	private static final String EXPORT_TABLE_FILE = "CQSE_ABAPEXP.properties";

	/** The value of a set lock flag. */
	private static final String LOCKED = "X";

	/** Clears the lock flag of the history id (the configuration id); returns the sy-subrc of the UPDATE. */
	public static int clearAbapHistoryIdLock(String configurationId, ServerOptionIndex serverOptionIndex,
			AbapSystemDescription description) throws RepositoryException {
		Properties table = readExportTable(description);
		if (!table.containsKey(configurationId)) {
			return NO_ROW_RETURN_CODE;
		}
		table.setProperty(configurationId, "");
		writeExportTable(description, table);
		return CLEAR_LOCK_SUCCESS_RETURN_CODE;
	}

	/** Sets the lock flag of the history id, adding its row if needed; false if another export holds it. */
	public static boolean lockAbapHistoryId(String configurationId, AbapSystemDescription description)
			throws RepositoryException {
		Properties table = readExportTable(description);
		if (LOCKED.equals(table.getProperty(configurationId))) {
			return false;
		}
		table.setProperty(configurationId, LOCKED);
		writeExportTable(description, table);
		return true;
	}

	/** Returns the ABAP sources of the system: their contents by file name. */
	public static Map<String, String> readAbapSources(AbapSystemDescription description) throws RepositoryException {
		Map<String, String> sources = new TreeMap<>();
		try {
			for (File file : getSystemFolder(description).listFiles((folder, name) -> name.endsWith(".abap"))) {
				sources.put(file.getName(), Files.readString(file.toPath()));
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not read the ABAP sources of " + description.url, e);
		}
		return sources;
	}

	/** Returns the folder of the SAP system; throws if it does not exist. */
	private static File getSystemFolder(AbapSystemDescription description) throws RepositoryException {
		File folder = new File(description.url);
		if (!folder.isDirectory()) {
			throw new RepositoryException("SAP system " + description.url + " cannot be reached.");
		}
		return folder;
	}

	/** Reads the table /CQSE/ABAPEXP. */
	private static Properties readExportTable(AbapSystemDescription description) throws RepositoryException {
		Properties table = new Properties();
		File file = new File(getSystemFolder(description), EXPORT_TABLE_FILE);
		if (file.exists()) {
			try (Reader reader = Files.newBufferedReader(file.toPath())) {
				table.load(reader);
			} catch (IOException e) {
				throw new RepositoryException("Could not read table /CQSE/ABAPEXP of " + description.url, e);
			}
		}
		return table;
	}

	/** Writes the table /CQSE/ABAPEXP. */
	private static void writeExportTable(AbapSystemDescription description, Properties table)
			throws RepositoryException {
		try (Writer writer = Files.newBufferedWriter(new File(getSystemFolder(description), EXPORT_TABLE_FILE).toPath())) {
			table.store(writer, "/CQSE/ABAPEXP");
		} catch (IOException e) {
			throw new RepositoryException("Could not update table /CQSE/ABAPEXP of " + description.url, e);
		}
	}
}
