/*
 * Produces the SVG text of a finding delta badge from three counts: added findings, findings in
 * changed code and removed findings. When zeros are hidden and all three counts are 0, a gray
 * single-value template showing "0" is used; otherwise a three-segment template is used. Both the
 * template choice and the placeholder map depend on areNoFindingsToDisplay, so they always agree.
 * The segments are laid out left to right, and each segment's returned width advances the x
 * position of the next and adds to the total badge width. BadgeCreatorBase.createBadge then fills
 * the chosen template with the map.
 */
package com.melnevo.service.findings.badge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.service.badge.BadgeCreatorBase;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates SVG badges, that show the delta of findings between two branch locations.
 *
 * @see IssueFindingBadgeService
 */
public class FindingBadgeCreator extends BadgeCreatorBase<FindingDelta> {

	/**
	 * The name of the template that is used to generate the finding delta badges.
	 */
	private static final String FINDING_BADGE_TEMPLATE_NAME = "finding-badge-template.svg";

	/**
	 * Layout values in SVG units: OUTER_MARGIN pads the badge's left and right edges, INNER_MARGIN
	 * separates an icon from its text and neighbouring segments, and ICON_WIDTH is each segment's
	 * icon width.
	 */
	private static final String GRAY_BADGE_TEMPLATE_NAME = "gray-single-value-badge-template.svg";
	private static final int INNER_MARGIN = 4;
	private static final int OUTER_MARGIN = 10;
	private static final int ICON_WIDTH = 15;

	private final int addedFindings;
	private final int inChangedCodeFindings;
	private final int removedFindings;

	/**
	 * When false, zero counts get no number or space in the badge, and an all-zero delta yields
	 * the gray "0" badge.
	 */
	private boolean showZeroFindings = false;

	public FindingBadgeCreator(int addedFindings, int inChangedCodeFindings, int removedFindings,
							   boolean showZeroFindings) {
		this.addedFindings = addedFindings;
		this.inChangedCodeFindings = inChangedCodeFindings;
		this.removedFindings = removedFindings;
		this.showZeroFindings = showZeroFindings;
	}

	public FindingBadgeCreator(FindingDelta findingDelta, boolean showZeroFindings) {
		this(findingDelta.getNumberOfAddedFindings(), findingDelta.getNumberOfFindingsInChangedCode(),
				findingDelta.getNumberOfRemovedFindings(), showZeroFindings);
	}

	public String createBadge() throws InternalServerErrorException {
		return createBadge(getTemplateName(), getPlaceholderValues());
	}

	private Map<String, String> getPlaceholderValues() {
		// Uses the same check as getTemplateName, so the gray map is only ever paired with the
		// gray template.
		if (areNoFindingsToDisplay()) {
			return setupGrayBadge("0");
		}
		return setupFindingBadge();
	}

	private Map<String, String> setupFindingBadge() {
		Map<String, String> replacements = new HashMap<>();

		// For a count of 0 with zeros hidden, these keys are left out of the map rather than set
		// to "0".
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.ADDED_FINDINGS,
				addedFindings);
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.UNMODIFIED_FINDINGS,
				inChangedCodeFindings);
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.REMOVED_FINDINGS,
				removedFindings);

		// Placeholder name prefixes of the segments, each paired with its finding count
		PairList<String, Integer> badgePartitionValues = PairList.zip(
				Arrays.asList("SVG_ADDED_", "SVG_UNMODIFIED_", "SVG_REMOVED_"),
				Arrays.asList(addedFindings, inChangedCodeFindings, removedFindings));

		// Zero-count segments get icon width and x positions of "0" and no rectangle path; they
		// are then dropped from the list, so the layout loop reserves no space for them.
		if (!showZeroFindings) {
			badgePartitionValues.stream().filter(pair -> pair.getSecond() == 0).map(ImmutablePair::getFirst)
					.forEach(placeholderPrefix -> {
						ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_WIDTH")
								.insertInto(replacements, "0");
						ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_X").insertInto(replacements, "0");
						ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "TEXT_X").insertInto(replacements, "0");
					});
			badgePartitionValues = badgePartitionValues.stream().filter(pair -> pair.getSecond() != 0)
					.collect(PairList.toPairList());
		}

		int imageWidth = 0;
		// Example with counts 3, 0, 5, zeros hidden, and a text width of 7 assumed for both: added
		// gets icon x 10, width 4+15+7+10+4=40 and text x 29; removed starts at 40 with icon x 44,
		// width 4+15+7+4+10=40 and text x 63; the total width is 80.
		for (int i = 0; i < badgePartitionValues.size(); i++) {
			boolean isFirstSegment = i == 0;
			boolean isLastSegment = i == badgePartitionValues.size() - 1;
			String formattedValue = StringUtils.format(badgePartitionValues.getSecond(i));
			int textWidth = computeTextWidth(formattedValue);
			String placeholderPrefix = badgePartitionValues.getFirst(i);
			imageWidth += formatBadgeSegment(imageWidth, isFirstSegment, isLastSegment, textWidth, placeholderPrefix,
					replacements);
		}
		ESvgTemplatePlaceholder.SVG_RECT_WIDTH.insertInto(replacements, String.valueOf(imageWidth));

		return replacements;
	}

	private void putPlaceholderFindingsValue(Map<String, String> replacements,
											 ESvgTemplatePlaceholder placeholder, int numberOfFindings) {
		// Negative counts are only written when showZeroFindings is true.
		if (numberOfFindings > 0 || showZeroFindings) {
			placeholder.insertInto(replacements, StringUtils.format(numberOfFindings));
		}
	}

	/**
	 * Writes the icon, rectangle and text placeholders for one segment starting at xPosition, and
	 * returns the rectangle width so the caller can advance to the next segment.
	 */
	private static int formatBadgeSegment(int xPosition, boolean isFirstSegment, boolean isLastSegment, int textWidth,
										  String placeholderPrefix, Map<String, String> replacements) {
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_WIDTH").insertInto(replacements,
				String.valueOf(ICON_WIDTH));

		int iconXPosition = xPosition + INNER_MARGIN;
		// The first segment always starts at x 0, so its icon sits at the outer margin instead of
		// the inner one.
		if (isFirstSegment) {
			iconXPosition = OUTER_MARGIN;
		}
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_X")
				.insertInto(replacements, String.valueOf(iconXPosition));

		// Width is the icon, the text and the inner gap between them, plus an outer margin on each
		// badge edge this segment touches and an inner margin on each side facing another segment.
		int rectangleWidth = INNER_MARGIN + ICON_WIDTH + textWidth;
		if (isFirstSegment) {
			rectangleWidth += OUTER_MARGIN;
		} else {
			rectangleWidth += INNER_MARGIN;
		}
		if (isLastSegment) {
			rectangleWidth += OUTER_MARGIN;
		} else {
			rectangleWidth += INNER_MARGIN;
		}

		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "RECT_PATH_D").insertInto(replacements,
				svgRectanglePath(xPosition, rectangleWidth));

		// Text starts one inner margin after the icon's right edge.
		int textXPosition = iconXPosition + ICON_WIDTH + INNER_MARGIN;
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "TEXT_X").insertInto(replacements,
				String.valueOf(textXPosition));
		return rectangleWidth;
	}

	/**
	 * Single rectangle at x 0 whose width is the text width plus an outer margin on each side; for
	 * example, a text width of 7 gives 27, with the text placed at x 10.
	 */
	private static Map<String, String> setupGrayBadge(String text) {
		Map<String, String> replacements = new HashMap<>();

		ESvgTemplatePlaceholder.SVG_GRAY_BADGE_TEXT.insertInto(replacements, text);

		int rectangleWidth = computeTextWidth(text) + 2 * OUTER_MARGIN;
		ESvgTemplatePlaceholder.SVG_GRAY_BADGE_PATH_D.insertInto(replacements, svgRectanglePath(0, rectangleWidth));

		ESvgTemplatePlaceholder.SVG_GRAY_BADGE_TEXT_X.insertInto(replacements, String.valueOf(OUTER_MARGIN));
		ESvgTemplatePlaceholder.SVG_RECT_WIDTH.insertInto(replacements, String.valueOf(rectangleWidth));

		return replacements;
	}

	private String getTemplateName() {
		if (areNoFindingsToDisplay()) {
			return GRAY_BADGE_TEMPLATE_NAME;
		}
		return FINDING_BADGE_TEMPLATE_NAME;
	}

	/**
	 * True only when zeros are hidden and all three counts are 0; with showZeroFindings true, the
	 * three-segment template is always used.
	 */
	private boolean areNoFindingsToDisplay() {
		return !showZeroFindings && addedFindings == 0 && inChangedCodeFindings == 0 && removedFindings == 0;
	}

	/**
	 * Enum containing all the placeholders in the SVG template. This also encapsulates the key name in replacement map.
	 */
	enum ESvgTemplatePlaceholder {
		ADDED_FINDINGS("added_findings"), UNMODIFIED_FINDINGS("unmodified_findings"), REMOVED_FINDINGS(
				"removed_findings"),

		SVG_RECT_WIDTH("rect_width"),

		SVG_ADDED_RECT_PATH_D("added_rect_path_d"), SVG_UNMODIFIED_RECT_PATH_D(
				"unmodified_rect_path_d"), SVG_REMOVED_RECT_PATH_D("removed_rect_path_d"),

		/**
		 * Constant names are built as a prefix plus ICON_WIDTH, ICON_X, TEXT_X or RECT_PATH_D in
		 * setupFindingBadge and formatBadgeSegment, so a renamed constant makes Enum.valueOf throw
		 * IllegalArgumentException at render time.
		 */
		SVG_ADDED_ICON_X("added_icon_x"), SVG_ADDED_ICON_WIDTH("added_icon_width"), SVG_ADDED_TEXT_X(
				"added_text_x"),

		SVG_UNMODIFIED_ICON_X(
				"unmodified_icon_x"), SVG_UNMODIFIED_ICON_WIDTH("unmodified_icon_width"), SVG_UNMODIFIED_TEXT_X(
				"unmodified_text_x"),

		SVG_REMOVED_ICON_X(
				"removed_icon_x"), SVG_REMOVED_ICON_WIDTH("removed_icon_width"), SVG_REMOVED_TEXT_X("removed_text_x"),

		SVG_GRAY_BADGE_TEXT_X("gray_badge_text_x"), SVG_GRAY_BADGE_TEXT("gray_badge_text"), SVG_GRAY_BADGE_PATH_D(
				"gray_badge_path_d");

		/**
		 * The key of the placeholder in the replacement map.
		 */
		private final String svgPlaceholderName;

		ESvgTemplatePlaceholder(String svgPlaceholderName) {
			this.svgPlaceholderName = svgPlaceholderName;
		}

		/**
		 * Inserts the provided text into the map for a substitution in the SVG template.
		 */
		public void insertInto(Map<String, String> replacements, String value) {
			// A later insert with the same key replaces the earlier value.
			replacements.put(svgPlaceholderName, value);
		}
	}
}
