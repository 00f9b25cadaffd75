/*
 * Wraps an MD5 hex string as a value object: of hashes text through Digester, and equality and
 * hash code follow the hex text. Jackson reads and writes the digest as that plain string.
 */
package org.solmerio.lib.commons.digest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** An MD5 digest, held as its hex text; equal digests are equal objects. */
public class MD5Digest {

	/** The digest as hex. */
	private final String hex;

	/** Creates the digest of the given hex text. */
	@JsonCreator
	public MD5Digest(String hex) {
		this.hex = hex;
	}

	/** Returns the digest of the UTF-8 bytes of the text. */
	public static MD5Digest of(String text) {
		return new MD5Digest(Digester.createMD5Digest(text));
	}

	/** {@inheritDoc} */
	@JsonValue
	@Override
	public String toString() {
		return hex;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// The comparison is case-sensitive, so the same digest in upper-case hex does not equal
		// the lowercase one made by of.
		return other instanceof MD5Digest && ((MD5Digest) other).hex.equals(hex);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return hex.hashCode();
	}
}
