/*
 * Models one node of an architecture tree: a component's name, editor placement and stereotype,
 * the include and exclude patterns that decide which elements belong to it, and its
 * sub-components. The tree is built by calling addSubComponent on parent nodes, and
 * getAllComponents flattens it in pre-order. The lists returned by the getters are the node's own
 * fields, so additions made through them change the node itself.
 */
package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;

/**
 * A component of an architecture: its name, where the editor shows it, the include and exclude patterns of the
 * elements (types or files) it holds, and its sub-components. After an assessment it also holds its elements.
 */
public class ComponentNode {

	/** The name. */
	private final String name;

	/** The position in the editor. */
	private final Point position;

	/** The size in the editor. */
	private final Dimension dimension;

	/** The stereotype. */
	private final EStereotype stereotype;

	/** The include and exclude patterns. */
	private final IncludeExcludeRegexSupport includeExcludeRegexSupport = new IncludeExcludeRegexSupport(
			List.of(), List.of());

	/** The sub-components. */
	private final List<ComponentNode> subComponents = new ArrayList<>();

	/** The elements matched to this component by an assessment. */
	private final List<String> elements = new ArrayList<>();

	/** Constructor. */
	public ComponentNode(String name, Point position, Dimension dimension, EStereotype stereotype) {
		// Position and dimension are kept as the given AWT objects, so later changes the caller
		// makes to them show through the getters.
		this.name = name;
		this.position = position;
		this.dimension = dimension;
		this.stereotype = stereotype;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the position in the editor. */
	public Point getPosition() {
		return position;
	}

	/** Returns the size in the editor. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns the stereotype. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the include and exclude patterns. */
	public IncludeExcludeRegexSupport getIncludeExcludeRegexSupport() {
		return includeExcludeRegexSupport;
	}

	/** Adds an include pattern; throws a PatternSyntaxException for an invalid one. */
	public void addIncludeRegex(String regex) {
		// The pattern is compiled at once, so an invalid one fails when it is added, not when
		// elements are matched. A node with no include pattern matches nothing, because inclusion
		// needs at least one include match.
		includeExcludeRegexSupport.addInclude(regex);
	}

	/** Adds an exclude pattern; throws a PatternSyntaxException for an invalid one. */
	public void addExcludeRegex(String regex) {
		includeExcludeRegexSupport.addExclude(regex);
	}

	/** Returns the sub-components. */
	public List<ComponentNode> getSubComponents() {
		return subComponents;
	}

	/** Returns whether there are sub-components. */
	public boolean hasSubComponents() {
		return !subComponents.isEmpty();
	}

	/** Adds a sub-component. */
	public void addSubComponent(ComponentNode component) {
		subComponents.add(component);
	}

	/** Returns the elements matched to this component by an assessment. */
	public List<String> getElements() {
		return elements;
	}

	/** Returns this component and all below it, depth first. */
	public List<ComponentNode> getAllComponents() {
		// Pre-order: the node itself comes first, then each sub-tree in insertion order. For A
		// with children B (holding C) and D, the result is A, B, C, D. A node reachable from
		// itself would make this recursion never end.
		List<ComponentNode> result = new ArrayList<>();
		result.add(this);
		for (ComponentNode component : subComponents) {
			result.addAll(component.getAllComponents());
		}
		return result;
	}
}
