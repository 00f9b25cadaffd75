/*
 * Tree map node for file metrics. Its color is written to JSON as a "#rrggbb" string through
 * ColorSerializer, and TreeMapNodeDeserializer reads that form back. Area and color are set in the
 * constructor or later through the setters. Getter detection is off, so only annotated members,
 * including the annotated getColor, reach the JSON.
 */
package com.melnevo.service.metrics.treemap;

import java.awt.Color;
import java.io.IOException;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/** A node of a tree map of a project's files: a file or folder, its area and color. Its JSON holds its fields. */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class TreeMapNode extends TreeMapNodeBase<MetricDirectoryEntry> {

	/** Constructor for deserialization. */
	public TreeMapNode() {
		// Fields are set by the deserializer.
	}

	/** Constructor. */
	public TreeMapNode(String uniformPath, double area, Color color) {
		this.uniformPath = uniformPath;
		this.area = area;
		this.color = color;
	}

	/** Sets the area. */
	public void setArea(double area) {
		this.area = area;
	}

	/** Sets the color. */
	public void setColor(Color color) {
		this.color = color;
	}

	/** {@inheritDoc} The JSON holds the color as "#rrggbb". */
	@Override
	@JsonProperty(COLOR_PROPERTY)
	@JsonSerialize(using = ColorSerializer.class)
	public Color getColor() {
		return color;
	}

	/** Returns the color as "#rrggbb". */
	public static String toHex(Color color) {
		// getRGB packs alpha into the top byte; the mask drops it and %06x pads to six digits,
		// e.g. Color(0, 128, 255) gives "#0080ff". Alpha is lost, so a translucent color is
		// decoded back as opaque.
		return String.format("#%06x", color.getRGB() & 0xffffff);
	}

	/** Writes a color as "#rrggbb". */
	public static class ColorSerializer extends JsonSerializer<Color> {

		/** {@inheritDoc} */
		@Override
		public void serialize(Color color, JsonGenerator generator, SerializerProvider provider) throws IOException {
			generator.writeString(toHex(color));
		}
	}
}
