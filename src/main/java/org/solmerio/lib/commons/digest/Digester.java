/*
 * Hashes text with commons-codec's md5Hex, which encodes the string as UTF-8 and returns 32
 * lowercase hex characters.
 */
package org.solmerio.lib.commons.digest;

import org.apache.commons.codec.digest.DigestUtils;

/** Creates digests of texts. */
public class Digester {

	/** Returns the MD5 digest of the UTF-8 bytes of the text, as hex. */
	public static String createMD5Digest(String text) {
		return DigestUtils.md5Hex(text);
	}
}
