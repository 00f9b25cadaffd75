/*
 * Runs a caller's row-writing callback against an in-memory CSV writer and returns the text it
 * produced, turning write failures into storage failures.
 */
package com.melnevo.index.utils;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** Helpers of services that answer with CSV. */
public class CsvServiceUtils {

	/** Fills a CSV writer. */
	@FunctionalInterface
	public interface ICsvWriterFiller {

		/** Writes the rows to the writer. */
		void fill(CsvListWriter csvListWriter) throws IOException, StorageException;
	}

	/** Returns the CSV text (comma separated, "\r\n" line ends) that the filler writes. */
	public static String createCsvString(ICsvWriterFiller filler) throws StorageException {
		StringWriter writer = new StringWriter();
		try (CsvListWriter csvListWriter = new CsvListWriter(writer, CsvPreference.STANDARD_PREFERENCE)) {
			filler.fill(csvListWriter);
		} catch (IOException e) {
			// Storage errors thrown by the filler pass through unchanged; only I/O errors are
			// wrapped here.
			throw new StorageException("Could not write CSV: " + e.getMessage(), e);
		}
		// The text is read only after the try block has closed the CSV writer, so everything it
		// buffered has reached the string writer.
		return writer.toString();
	}
}
