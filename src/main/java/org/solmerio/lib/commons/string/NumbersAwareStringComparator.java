/*
 * Walks both strings with separate indices. When both sides are at a digit, it compares the whole
 * runs of digits by their value; otherwise it compares single characters. A shared singleton
 * instance is provided because the comparator keeps no state.
 */
package org.solmerio.lib.commons.string;

import java.math.BigInteger;
import java.util.Comparator;

/** Compares strings so that runs of digits compare by their numeric value: "v2" before "v10". */
public class NumbersAwareStringComparator implements Comparator<String> {

	/** The instance. */
	public static final NumbersAwareStringComparator INSTANCE = new NumbersAwareStringComparator();

	/** {@inheritDoc} */
	@Override
	public int compare(String first, String second) {
		int i = 0;
		int j = 0;
		while (i < first.length() && j < second.length()) {
			if (Character.isDigit(first.charAt(i)) && Character.isDigit(second.charAt(j))) {
				int endFirst = endOfDigits(first, i);
				int endSecond = endOfDigits(second, j);
				// BigInteger handles runs of any length without overflow. Leading zeros don't
				// count, so "a01" and "a1" compare as equal.
				int result = new BigInteger(first.substring(i, endFirst))
						.compareTo(new BigInteger(second.substring(j, endSecond)));
				if (result != 0) {
					return result;
				}
				i = endFirst;
				j = endSecond;
			} else {
				if (first.charAt(i) != second.charAt(j)) {
					// For "v2" and "v10", the two 'v' characters match, then 2 is compared with 10
					// and the result is negative.
					return Character.compare(first.charAt(i), second.charAt(j));
				}
				i++;
				j++;
			}
		}
		// When one string runs out first, the one with fewer characters left sorts first; for
		// example, "ab" comes before "abc".
		return Integer.compare(first.length() - i, second.length() - j);
	}

	/** Returns the index after the run of digits that starts at the index. */
	private static int endOfDigits(String text, int start) {
		int end = start;
		while (end < text.length() && Character.isDigit(text.charAt(end))) {
			end++;
		}
		return end;
	}
}
