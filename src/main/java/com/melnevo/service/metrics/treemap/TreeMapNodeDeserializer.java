/*
 * Rebuilds a TreeMapNode tree from the JSON that TreeMapNode writes. deserialize reads the whole
 * subtree into a JsonNode, and toNode converts it recursively, restoring path, area, color, layout
 * rectangle and children. Absent fields fall back to defaults instead of failing.
 */
package com.melnevo.service.metrics.treemap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

/** Reads a tree map node, with its children, from the JSON that {@link TreeMapNode} writes. */
public class TreeMapNodeDeserializer extends JsonDeserializer<TreeMapNode> {

	/** {@inheritDoc} */
	@Override
	public TreeMapNode deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		return toNode(parser.getCodec().readTree(parser));
	}

	/** Creates the node of the JSON object. */
	private static TreeMapNode toNode(JsonNode json) {
		Color color = null;
		// An absent or null color stays null. Otherwise Color.decode parses the "#rrggbb" text of
		// TreeMapNode.toHex, and text it cannot parse throws NumberFormatException.
		if (json.hasNonNull(TreeMapNodeBase.COLOR_PROPERTY)) {
			color = Color.decode(json.get(TreeMapNodeBase.COLOR_PROPERTY).asText());
		}
		// path() yields a missing node for an absent property, so an absent path becomes "" and an
		// absent area 0.0.
		TreeMapNode node = new TreeMapNode(json.path(TreeMapNodeBase.UNIFORM_PATH_PROPERTY).asText(),
				json.path(TreeMapNodeBase.AREA_PROPERTY).asDouble(), color);
		// Absent layout keys read as 0, giving an empty rectangle at the origin.
		node.setLayoutRectangle(new Rectangle2D.Double(json.path("x").asDouble(), json.path("y").asDouble(),
				json.path("width").asDouble(), json.path("height").asDouble()));
		List<TreeMapNode> children = new ArrayList<>();
		// A missing "children" node iterates as empty, so leaves need no children array. Recursion
		// goes as deep as the tree.
		for (JsonNode child : json.path("children")) {
			children.add(toNode(child));
		}
		node.addAllChildren(children);
		return node;
	}
}
