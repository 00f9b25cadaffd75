package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Utility methods for files and streams. */
public class FileSystemUtils {

	/** Reads the whole stream as UTF-8 and closes it. */
	public static String readStreamUTF8(InputStream stream) throws IOException {
		try (stream) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Reads the whole stream and closes it. */
	public static byte[] readStreamBinary(InputStream stream) throws IOException {
		try (stream) {
			return stream.readAllBytes();
		}
	}
}
