/*
 * Reads and copies streams and files as UTF-8 text or raw bytes, parses written data sizes and
 * locates the temp folder. Only readStreamUTF8 closes the stream it is given.
 */
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Utility methods for files and streams. */
public class FileSystemUtils {

	/** The name of the UTF-8 encoding. */
	public static final String UTF8_ENCODING = "UTF-8";


	/** Reads the whole stream as UTF-8 and closes it. */
	public static String readStreamUTF8(InputStream stream) throws IOException {
		// The resource form closes the caller's stream even when reading fails.
		try (stream) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Reads as many bytes as fit into the buffer, fewer only at the end of the stream; returns the number read. */
	public static int safeRead(InputStream stream, byte[] buffer) throws IOException {
		// readNBytes blocks until the buffer is full or the stream ends, and returns 0 rather than
		// -1 at the end.
		return stream.readNBytes(buffer, 0, buffer.length);
	}

	/** Reads the rest of the stream. */
	public static byte[] readStreamBinary(InputStream stream) throws IOException {
		// Leaves the stream open for the caller to close.
		return stream.readAllBytes();
	}

	/** Returns the folder for temporary files. */
	public static File getTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** Copies the rest of the input stream to the output stream; closes neither. Returns the number of bytes. */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		// transferTo copies in chunks until the input ends, and returns the total.
		return input.transferTo(output);
	}

	/**
	 * Returns the bytes of a data size such as "500", "500B", "20kB", "1.5MB" or "2GB" (factors of
	 * 1000, any case); anything else is an illegal argument.
	 */
	public static long parseDataSize(String size) {
		// Null is matched as "" and so fails the match. The unit letter and the trailing "b" are
		// both optional, so "20k" is accepted too.
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([kmg]?)b?\\s*",
				java.util.regex.Pattern.CASE_INSENSITIVE).matcher(size == null ? "" : size);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid data size: " + size);
		}
		// The unit's position in "kmg" plus one is the power of 1000: "1.5MB" gives exponent 2 and
		// thus 1,500,000 bytes, and no letter gives exponent 0.
		int exponent = matcher.group(2).isEmpty() ? 0 : "kmg".indexOf(matcher.group(2).toLowerCase()) + 1;
		// The cast drops any fraction, e.g. "0.5" yields 0.
		return (long) (Double.parseDouble(matcher.group(1)) * Math.pow(1000, exponent));
	}

	/** Returns the content of the file as UTF-8 text. */
	public static String readFile(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	/** Returns the content of the file as UTF-8 text. */
	public static String readFileUTF8(File file) throws IOException {
		// Same as readFile; both decode the bytes as UTF-8.
		return readFile(file);
	}
}
