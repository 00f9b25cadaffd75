/*
 * Lays a badge out left to right: the title part starts at x 0, each segment starts where the
 * previous part ended, and the final x becomes the SVG width. Segment colors given by name are
 * looked up in a fixed table, and any other value passes through as it is.
 */
package com.melnevo.service.badge.velocity;

import java.util.Locale;
import java.util.Map;

import org.solmerio.engine.service.badge.BadgeCreatorBase;

/** Draws a badge as SVG: the title on dark gray, then the segments in their colors. */
public class BadgeCreator extends BadgeCreatorBase<BadgeData> {

	/** The width of the part of the badge that proportional segments share. */
	private static final int PROPORTIONAL_WIDTH = 120;

	/** The padding left and right of a text. */
	private static final int PADDING = 5;

	/** The HTML colors of the color names. */
	private static final Map<String, String> COLORS = Map.of("GREEN", "#4c1", "ORANGE", "#fe7d37", "RED", "#e05d44",
			"YELLOW", "#dfb317", "GRAY", "#9f9f9f", "BLACK", "#000");

	/** Returns the SVG of the badge. */
	public String createBadge(BadgeData data) {
		StringBuilder shapes = new StringBuilder();
		int x = appendPart(shapes, 0, computeTextWidth(data.getTitle()) + 2 * PADDING, "#555", data.getTitle(),
				data.getTitleTooltip());
		for (BadgeData.Segment segment : data.getSegments()) {
			int width = computeTextWidth(segment.text) + 2 * PADDING;
			// Any share of 0 or more replaces the text width, so 0.25 gives round(0.25 × 120) =
			// 30, while the -1 of text segments keeps the text width.
			if (segment.share >= 0) {
				width = (int) Math.round(segment.share * PROPORTIONAL_WIDTH);
			}
			// The name is upper-cased with the root locale, so "green" finds #4c1 whatever the
			// default locale is; "#123456" is not a key and is used unchanged.
			x = appendPart(shapes, x, width, COLORS.getOrDefault(segment.color.toUpperCase(Locale.ROOT), segment.color),
					segment.text, segment.tooltip);
		}
		return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + x + "\" height=\"20\">" + shapes + "</svg>";
	}

	/** Appends a colored part with its text and tooltip at x; returns the x after it. */
	private static int appendPart(StringBuilder shapes, int x, int width, String color, String text, String tooltip) {
		// A part of width 0 or less gets neither a shape nor a tooltip, and the running x stays
		// the same, so a segment with share 0 leaves no trace in the badge.
		if (width <= 0) {
			return x;
		}
		shapes.append("<g><title>").append(escape(tooltip)).append("</title><path fill=\"").append(escape(color))
				.append("\" d=\"").append(svgRectanglePath(x, width)).append("\"/>");
		if (!text.isEmpty()) {
			shapes.append("<text x=\"").append(x + PADDING).append("\" y=\"14\" fill=\"#fff\" "
					+ "font-family=\"Verdana,DejaVu Sans,sans-serif\" font-size=\"11\">").append(escape(text))
					.append("</text>");
		}
		shapes.append("</g>");
		return x + width;
	}

	/** Escapes the XML special characters. */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
