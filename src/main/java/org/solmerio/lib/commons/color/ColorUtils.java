/*
 * Formats a color's red, green and blue as two lowercase hex digits each and drops alpha, e.g.
 * (255, 0, 128) gives "#ff0080".
 */
package org.solmerio.lib.commons.color;

import java.awt.Color;

/** Helpers for colors. */
public class ColorUtils {

	/** Returns the color as HTML hex string, e.g. "#808080". */
	public static String toHtmlString(Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
}
