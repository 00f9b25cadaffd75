/*
 * Models one node of an exception hierarchy that is serialized to JSON as a name, a parent id,
 * child nodes and a transitive count. A tree is built with addChild. Then pruneChildren and
 * updateCountValues each walk it bottom-up: pruning drops leaves whose source does not ask to be
 * kept, and counting records how many leaves lie below each node. Every child needs an
 * exceptionSource before pruning, because shouldBePruned dereferences it.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class ExceptionsTree {

	@JsonProperty("name")
	private String name = "";

	@JsonProperty("parentId")
	private String parentId = "";

	@JsonProperty("children")
	private List<ExceptionsTree> children = new ArrayList<>();

	@JsonProperty("countTransitiveNodes")
	private int countTransitiveNodes;

	/**
	 * Read only by shouldBePruned. It has no getter and no JsonProperty annotation.
	 */
	private transient EExceptionSource exceptionSource;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public List<ExceptionsTree> getChildren() {
		return children;
	}

	public void setChildrenItems(List<ExceptionsTree> childrenItems) {
		this.children = childrenItems;
	}

	public void setExceptionSource(EExceptionSource exceptionSource) {
		this.exceptionSource = exceptionSource;
	}

	public void addChild(ExceptionsTree child) {
		// ExceptionsTree does not override equals, so this check compares instances: adding the
		// same object twice is a no-op, but two equal-looking nodes are both kept.
		if (!this.children.contains(child)) {
			this.children.add(child);
		}
	}

	/**
	 * A null parentId marks an unknown parent, which differs from the default empty string.
	 */
	public boolean isParentExceptionUnknown() {
		return this.parentId == null;
	}

	public void setParentIdIsUnknown() {
		setParentId(null);
	}

	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}

	public void pruneChildren() {
		// Children are pruned first, so a node whose descendants were all removed becomes a leaf
		// and can itself be pruned in the same pass.
		children.forEach(child -> child.pruneChildren());
		children.removeIf(child -> child.shouldBePruned());
	}

	public boolean shouldBePruned() {
		return !hasChildren() && !exceptionSource.isKeepIfNoChildrenExist();
	}

	public void updateCountValues() {
		children.forEach(node -> node.updateCountValues());

		List<ExceptionsTree> filteredChildren = children.stream()
				.filter(node -> node.children.size() == 0)
				.collect(Collectors.toList());

		// Leaf children plus the counts of all children gives the number of leaves below. For
		// example, a child A holding two leaves (count 2) and a leaf child B give 1 + (2 + 0) = 3.
		countTransitiveNodes = filteredChildren.size() + children.stream().mapToInt(n -> n.countTransitiveNodes).sum();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
