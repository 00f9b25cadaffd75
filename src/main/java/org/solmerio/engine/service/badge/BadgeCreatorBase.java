/*
 * Builds SVG badges by loading a template from the class path and filling its ${name}
 * placeholders, and sizes them with a fixed per-character width estimate. The static helpers make
 * gray one-value badges for fixed messages: createGrayBadge measures the text, draws a rectangle
 * path of that width and fills the gray template through a throwaway anonymous subclass.
 * Subclasses for values of type T use createBadge, computeTextWidth and svgRectanglePath in the
 * same way.
 */
package org.solmerio.engine.service.badge;

import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.shared.EMimeType;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.InternalServerErrorException;

/**
 * Base of the SVG badge creators for values of type T: fills the "${name}" placeholders of an SVG
 * template from the class path (next to this class); placeholders without a value become empty.
 */
public abstract class BadgeCreatorBase<T> {

	/** The placeholders of templates. */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

	/** The width of a digit (and of most characters) in the badge font, in SVG units. */
	private static final int CHARACTER_WIDTH = 7;

	/** The width of narrow characters (separators, spaces). */
	private static final int NARROW_CHARACTER_WIDTH = 4;

	/** The height of badges. */
	private static final int BADGE_HEIGHT = 20;

	/** Returns the gray badge that tells that the requested issue is unknown. */
	public static byte[] createUnknownIssueBadge() {
		return createGrayBadge("unknown issue");
	}

	/** Returns the gray badge that tells that the user may not see the data. */
	public static byte[] createInsufficientRightsBadge() {
		return createGrayBadge("insufficient rights");
	}

	/** Returns the response with the gray badge that tells that the badge could not be computed. */
	public static HttpResult createErrorBadgeResponse() {
		return new HttpResult(EMimeType.SVG, createGrayBadge("error"));
	}

	/** Returns the response with the gray badge that tells that the caller is not logged in. */
	public static HttpResult createUnauthorizedBadgeResponse() {
		return new HttpResult(EMimeType.SVG, createGrayBadge("unauthorized"));
	}

	/** Returns a gray badge with the text. */
	public static byte[] createGrayBadge(String text) {
		// Ten units of padding go around the text, which the template starts at x 5; for example
		// "error" is 5 × 7 = 35 wide, so the badge is 45.
		int width = computeTextWidth(text) + 10;
		// The class is abstract and createBadge is an instance method, so an empty anonymous
		// subclass is made just to call it.
		return new BadgeCreatorBase<Void>() {
			// Only the template filling is used.
		}.createBadge("gray-single-value-badge-template.svg", Map.of("rect_width", String.valueOf(width),
				"gray_badge_path_d", svgRectanglePath(0, width), "gray_badge_text_x", "5", "gray_badge_text", text))
				.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the template with the placeholders replaced. */
	protected String createBadge(String templateName, Map<String, String> replacements)
			throws InternalServerErrorException {
		String template;
		// The name is relative, so the template is looked up in this class's package; a missing
		// template or a read failure becomes a 500 error.
		try (InputStream stream = BadgeCreatorBase.class.getResourceAsStream(templateName)) {
			if (stream == null) {
				throw new InternalServerErrorException("Badge template not found: " + templateName);
			}
			template = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not read badge template " + templateName, e);
		}
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuilder badge = new StringBuilder();
		while (matcher.find()) {
			// Each value is XML-escaped and then quoted, so a '$' or '\' in it is taken literally
			// by appendReplacement; names without a value get an empty string.
			matcher.appendReplacement(badge,
					Matcher.quoteReplacement(escapeXml(replacements.getOrDefault(matcher.group(1), ""))));
		}
		matcher.appendTail(badge);
		return badge.toString();
	}

	/** Returns the width of the text in the badge font, in SVG units. */
	protected static int computeTextWidth(String text) {
		int width = 0;
		for (char character : text.toCharArray()) {
			// For example, "1,234" is four characters at 7 plus a comma at 4, which makes 32
			// units.
			if (character == ',' || character == '.' || character == ' ') {
				width += NARROW_CHARACTER_WIDTH;
			} else {
				width += CHARACTER_WIDTH;
			}
		}
		return width;
	}

	/** Returns the SVG path of a rectangle of the badge's height from x with the width. */
	protected static String svgRectanglePath(int x, int width) {
		// For example, x 0 and width 45 give "M0 0h45v20H0z": move to the top left, go right by
		// the width, down by the height, back to x, and close.
		return "M" + x + " 0h" + width + "v" + BADGE_HEIGHT + "H" + x + "z";
	}

	/** Escapes the XML special characters. */
	private static String escapeXml(String text) {
		// '&' is replaced first so that the '&' of the entities added afterwards is not escaped
		// again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
