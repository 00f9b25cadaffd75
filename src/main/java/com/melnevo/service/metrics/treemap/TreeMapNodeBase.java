package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.treemap.IDrawingPattern;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * Base class for tree map nodes whose data is stored in serializable properties.
 */
@ExportToTypeScript
@JsonDeserialize(using = TreeMapNodeDeserializer.class)
public abstract class TreeMapNodeBase<T> implements ITreeMapNode<T> {

	/**
	 * Name of the property used to store the uniform path of the node.
	 */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/**
	 * Name of the property used to store the value of the area attribute.
	 */
	protected static final String AREA_PROPERTY = "area";

	/**
	 * Name of the property used to store the color attribute of the node.
	 */
	protected static final String COLOR_PROPERTY = "color";

	/**
	 * Name of the property used to store the node's children.
	 */
	private static final String CHILDREN_PROPERTY = "children";

	/**
	 * The node's uniform path.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	protected String uniformPath;

	/**
	 * The x-coordinate of the node. Needed by {@link ITreeMapNode}.
	 */
	@JsonProperty("x")
	protected double x;

	/**
	 * The y-coordinate of the node. Needed by {@link ITreeMapNode}.
	 */
	@JsonProperty("y")
	protected double y;

	/**
	 * The width of the node (as calculated by the layout). Needed by
	 * {@link ITreeMapNode}.
	 */
	@JsonProperty("width")
	protected double width;

	/**
	 * The height of the node (as calculated by the layout). Needed by
	 * {@link ITreeMapNode}.
	 */
	@JsonProperty("height")
	protected double height;

	/**
	 * The area of the node. Needed by {@link ITreeMapNode}.
	 */
	@JsonProperty(AREA_PROPERTY)
	protected double area;

	/**
	 * Color as obtained from the color metric. Needed by
	 * {@link ITreeMapNode}.
	 */
	@JsonProperty(COLOR_PROPERTY)
	@Nullable
	protected Color color;

	/**
	 * The node's children.
	 */
	@JsonProperty(CHILDREN_PROPERTY)
	@ExportAsType("Array<TreeMapNode>")
	@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
	@JsonDeserialize(as = ArrayList.class, contentUsing = TreeMapNodeDeserializer.class)
	@Nullable
	private List<ITreeMapNode<T>> children;

	/**
	 * A Map holding references to all child nodes that are
	 * identified by a name.
	 */
	@XStreamOmitField
	@JsonIgnore
	private Map<String, TreeMapNodeBase<T>> namedChildrenMap;

	/**
	 * Returns the element name for this node. This is not stored as a property, since the
	 * name can be inferred from {@link #uniformPath}.
	 */
	protected String getElementName() {
		// This name is also the key under which addChild registers the node in its parent's
		// namedChildrenMap.
		return UniformPathUtils.getElementName(uniformPath);
	}

	public String getText() {
		return uniformPath;
	}

	/**
	 * Returns the children of this node.
	 */
	@Override
	public List<ITreeMapNode<T>> getChildren() {
		// Children are created lazily and stay null until the first addChild, so an empty list is
		// returned instead of null.
		if (children == null) {
			return CollectionUtils.emptyList();
		}
		return children;
	}

	/**
	 * Adds all given nodes to this one at the end of the list. Should be private
	 * but needs to be visible for Json (de-)serialization.
	 */
	@JsonSetter("children")
	public <S extends TreeMapNodeBase<T>> void addAllChildren(List<S> children) {
		// Deserialization goes through addChild so that namedChildrenMap, which is not serialized,
		// is rebuilt alongside the list.
		for (S child : children) {
			addChild(child);
		}
	}

	/**
	 * Clears all children of this node.
	 */
	public void clearChildren() {
		// addChild creates children and namedChildrenMap together, so both are non-null here.
		if (children == null) {
			return;
		}
		children.clear();
		namedChildrenMap.clear();
	}

	/**
	 * Adds a child to this node at the end of the list.
	 */
	public <S extends TreeMapNodeBase<T>> void addChild(S child) {
		if (children == null) {
			children = new ArrayList<>();
			// Both collections are created together. children is non-null exactly when
			// namedChildrenMap is.
			namedChildrenMap = new HashMap<String, TreeMapNodeBase<T>>();
		}

		children.add(child);
		// Children sharing an element name all stay in the list, but the map keeps only the last
		// one added, and getChild returns that one.
		namedChildrenMap.put(child.getElementName(), child);
	}

	/**
	 * Returns the child with the given name, if any; null otherwise.
	 */
	@SuppressWarnings("unchecked")
	public <S extends TreeMapNodeBase<T>> S getChild(String elementName) {
		// The map is null until a child is added, so such nodes have no named children.
		if (namedChildrenMap != null) {
			return (S) namedChildrenMap.get(elementName);
		}
		return null;
	}

	@Override
	public double getArea() {
		return area;
	}

	@Override
	public double recalculateAreaAggregates() {
		// Inner nodes take the sum of their children's areas. For example, children of 3 and 5
		// give 8. Leaves and nodes with an empty child list keep their stored area.
		if (children != null && !children.isEmpty()) {
			area = 0;
			for (ITreeMapNode<T> child : children) {
				area += child.recalculateAreaAggregates();
			}
		}
		return area;
	}

	@Override
	public Color getColor() {
		return color;
	}

	public Color getPatternColor() {
		return null;
	}

	public IDrawingPattern getDrawingPattern() {
		return null;
	}

	public Rectangle2D getLayoutRectangle() {
		// Returns a new rectangle each time, so changing it does not move the node. Use
		// setLayoutRectangle instead.
		return new Rectangle2D.Double(x, y, width, height);
	}

	public void setLayoutRectangle(Rectangle2D rect) {
		x = rect.getX();
		y = rect.getY();
		width = rect.getWidth();
		height = rect.getHeight();
	}

	public String getTooltipId() {
		return uniformPath;
	}

	public List<String> getTooltipKeys() {
		return null;
	}

	public Object getTooltipValue(String key) {
		return null;
	}

	@Override
	public String toString() {
		return uniformPath;
	}

}
