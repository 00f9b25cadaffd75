/*
 * Describes an allow or deny rule from one named component to another, and collects the element
 * dependencies an assessment sorts under it. Components are referred to by name strings, not by
 * node objects. The violations and allowed lists start empty and are handed out as the policy's
 * own lists, so whoever runs an assessment adds to them through the getters.
 */
package org.solmerio.engine.architecture.scope;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule between two components of an architecture: the elements of the source may (ALLOW) or must not (DENY)
 * depend on those of the target. After an assessment it holds the dependencies it forbids.
 */
public class DependencyPolicy {

	/** Whether a policy allows or forbids its dependencies. */
	public enum EPolicyType {
		/** The dependencies are allowed. */
		ALLOW,
		/** The dependencies are forbidden. */
		DENY
	}

	/** The name of the source component. */
	private final String source;

	/** The name of the target component. */
	private final String target;

	/** The type. */
	private final EPolicyType type;

	/** The dependencies between elements that break this policy, found by an assessment. */
	private final List<ElementDependency> violations = new ArrayList<>();

	/** The dependencies between elements that this policy allows, found by an assessment. */
	private final List<ElementDependency> allowed = new ArrayList<>();

	/** Constructor. */
	public DependencyPolicy(String source, String target, EPolicyType type) {
		this.source = source;
		this.target = target;
		this.type = type;
	}

	/** Returns the name of the source component. */
	public String getSource() {
		return source;
	}

	/** Returns the name of the target component. */
	public String getTarget() {
		return target;
	}

	/** Returns the type. */
	public EPolicyType getType() {
		return type;
	}

	/** Returns the dependencies that break this policy. */
	public List<ElementDependency> getViolations() {
		// This is the stored list itself, so additions accumulate here; nothing in this class
		// clears it between assessments.
		return violations;
	}

	/** Returns the dependencies that this policy allows. */
	public List<ElementDependency> getAllowed() {
		return allowed;
	}

	/** A dependency of one element (type or file) on another, with the files it is found in. */
	public record ElementDependency(String source, String target, List<String> locations) {
	}
}
