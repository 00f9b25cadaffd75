/*
 * Builds a plain-text report of how many bytes each storage system occupies. The global storage
 * system comes first, then one indented line per project key taken from the project index. A size
 * is found by scanning every store listed in a storage system's schema with one shared statistics
 * callback and adding its key and value byte totals. The report is written through a PrintWriter
 * into a StringWriter and returned as plain text after the writer is closed.
 */
package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Shows store overview as plain text.
 */
@ASolmeRioService(id = "store-overview", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
public class StoreSizeOverviewService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {

		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		writer.println("Global storage: " + formatByteCount(getStorageSystemSize(getGlobalStorageSystem())));
		writer.println();

		// Each project key from the project index is used to open that project's own storage
		// system, so the report has exactly one line per key.
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		List<String> projects = projectIndex.getAllKeys();
		writer.println("Projects");
		for (String project : projects) {
			SchemaAwareStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(project);
			writer.println("   " + project + ": " + formatByteCount(getStorageSystemSize(projectStorageSystem)));
		}

		// Closing the PrintWriter flushes it, so the StringWriter holds every printed line before
		// its text is taken.
		writer.close();
		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());

	}

	/** Formats a byte count to a readable value. */
	private static String formatByteCount(long bytes) {
		// The US locale fixes the grouping separator whatever the server locale is. For example,
		// 1234567 is rendered as "1,234,567 bytes".
		return NumberFormat.getIntegerInstance(Locale.US).format(bytes) + " bytes";
	}

	/** Scans a storage system and collects key/value size statistics. */
	private static long getStorageSystemSize(SchemaAwareStorageSystem storageSystem) throws StorageException {
		StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
		for (String storeName : CollectionUtils.sort(storageSystem.getSchema().getEntryNames())) {
			IStore store = storageSystem.openStore(storeName);
			store.scan(new byte[0], callback);
		}

		// A single callback is reused across all stores, so its totals cover the whole storage
		// system and not just the last store scanned.
		return callback.getKeySize() + callback.getValueSize();
	}
}
