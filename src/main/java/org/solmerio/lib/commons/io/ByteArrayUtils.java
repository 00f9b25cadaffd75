/*
 * Tests whether a byte array starts with the four signature bytes of a ZIP file, so ZIP content
 * can be told apart without parsing it.
 */
package org.solmerio.lib.commons.io;

/** Utility methods for byte arrays. */
public class ByteArrayUtils {

	/** The bytes a ZIP file starts with. */
	private static final byte[] ZIP_MAGIC_BYTES = { 'P', 'K', 3, 4 };

	/** Returns whether the bytes start like a ZIP file. */
	public static boolean startsWithZipMagicBytes(byte[] bytes) {
		// Arrays shorter than the signature can't match, and this check keeps the loop below from
		// reading past their end.
		if (bytes.length < ZIP_MAGIC_BYTES.length) {
			return false;
		}
		for (int i = 0; i < ZIP_MAGIC_BYTES.length; i++) {
			if (bytes[i] != ZIP_MAGIC_BYTES[i]) {
				return false;
			}
		}
		return true;
	}
}
