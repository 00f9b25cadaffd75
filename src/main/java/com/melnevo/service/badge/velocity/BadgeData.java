/*
 * Collects what BadgeCreator draws: one title, which each appendTitle call replaces, and segments
 * kept in the order they are added, which is their order from left to right on the badge.
 */
package com.melnevo.service.badge.velocity;

import java.util.ArrayList;
import java.util.List;

/** The content of a badge: a title and segments, each with a text, a tooltip, a color and an optional width. */
public class BadgeData {

	/** The title. */
	private String title = "";

	/** The tooltip of the title. */
	private String titleTooltip = "";

	/** The segments. */
	private final List<Segment> segments = new ArrayList<>();

	/** Sets the title and its tooltip. */
	public void appendTitle(String title, String tooltip) {
		this.title = title;
		this.titleTooltip = tooltip;
	}

	/** Adds a segment as wide as its text. */
	public void appendSegment(String text, String tooltip, String color) {
		// The share -1 marks a text-width segment; BadgeCreator uses a share only when it is 0 or
		// more.
		segments.add(new Segment(text, tooltip, color, -1));
	}

	/** Adds a segment as wide as its text, with the text as tooltip. */
	public void appendSegment(String text, String color) {
		appendSegment(text, text, color);
	}

	/** Adds a segment whose width is the given share (0 to 1) of the badge's proportional part; the text is its tooltip. */
	public void appendSegmentWithCustomWidth(double share, String text, String color) {
		// The text is empty, so BadgeCreator draws only the colored area and its tooltip; nothing
		// here checks that share lies between 0 and 1.
		segments.add(new Segment("", text, color, share));
	}

	/** Returns the title. */
	public String getTitle() {
		return title;
	}

	/** Returns the tooltip of the title. */
	public String getTitleTooltip() {
		return titleTooltip;
	}

	/** Returns the segments. */
	public List<Segment> getSegments() {
		// Returns the list itself, so a caller that changes it changes the badge's segments.
		return segments;
	}

	/** A segment of a badge. */
	public static class Segment {

		/** The text shown. */
		public final String text;

		/** The tooltip. */
		public final String tooltip;

		/** The color: a name (GREEN, ORANGE, RED, GRAY, BLACK, ...) or an HTML color. */
		public final String color;

		/** The share of the proportional part, or -1 for a segment as wide as its text. */
		public final double share;

		/** Constructor. */
		public Segment(String text, String tooltip, String color, double share) {
			this.text = text;
			this.tooltip = tooltip;
			this.color = color;
			this.share = share;
		}
	}
}
