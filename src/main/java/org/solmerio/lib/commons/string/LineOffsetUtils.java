/*
 * Converts regions of character offsets into regions of 1-based lines. For each end offset, it
 * counts the '\n' characters that come before it. Each lookup rescans the text from its start.
 */
package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Conversions between character offsets and lines of a text. */
public class LineOffsetUtils {

	/** Returns the (1-based) lines of the offset regions (end inclusive) in the text. */
	public static List<LineBasedRegion> convertToLineRegions(List<OffsetBasedRegion> regions, String text) {
		List<LineBasedRegion> lines = new ArrayList<>();
		for (OffsetBasedRegion region : regions) {
			lines.add(new LineBasedRegion(getLine(text, region.getStart()), getLine(text, region.getEnd())));
		}
		return lines;
	}

	/** Returns the (1-based) line of the offset in the text. */
	private static int getLine(String text, int offset) {
		int line = 1;
		for (int i = 0; i < Math.min(offset, text.length()); i++) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}
}
