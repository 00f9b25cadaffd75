/*
 * Carries an architecture as the root node of its component tree, whose sub-components are the
 * top-level components. It adds the settings read from the architecture file, a compiled scope
 * check, the policy list and an orphan list. The reader fills the tree and the policies.
 * ArchitectureAnnotater then reads scope, components and policies, and writes orphans, component
 * elements and policy results into the lists it gets from the getters, which return the stored
 * lists themselves.
 */
package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An architecture: the root of its components, whether its elements are files or types, which elements it covers
 * (scope include and exclude pattern), the policies between its components and who created it. After an
 * assessment it also holds the elements of the scope that no component holds (orphans).
 */
public class ArchitectureDefinition extends ComponentNode {

	/** Whether the elements are files (else types). */
	private final boolean fileBased;

	/** Which findings the assessment creates. */
	private final EFindingCreationType findingCreation;

	/** The pattern of the elements in scope. */
	private final String scopeIncludePattern;

	/** The pattern of the elements left out of scope, may be empty. */
	private final String scopeExcludePattern;

	/** The scope patterns. */
	private final IncludeExcludeRegexSupport scope;

	/** Who created the architecture and when. */
	private final ArchitectureCreationModificationInfo creationAndModificationInfo;

	/** The policies. */
	private final List<DependencyPolicy> policies = new ArrayList<>();

	/** The elements in scope that no component holds, found by an assessment. */
	private final List<String> orphans = new ArrayList<>();

	/** Constructor; throws if a scope pattern is no valid regular expression. */
	public ArchitectureDefinition(String name, boolean fileBased, EFindingCreationType findingCreation,
			String scopeIncludePattern, String scopeExcludePattern,
			ArchitectureCreationModificationInfo creationAndModificationInfo) throws SolmeRioException {
		// As a node, the root has an origin position, zero size and no stereotype.
		super(name, new Point(0, 0), new Dimension(0, 0), EStereotype.NONE);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;
		this.scopeIncludePattern = scopeIncludePattern;
		this.scopeExcludePattern = scopeExcludePattern;
		this.creationAndModificationInfo = creationAndModificationInfo;
		try {
			// The patterns are compiled once here. An empty exclude pattern adds no exclude
			// pattern, so only the include pattern limits the scope.
			scope = new IncludeExcludeRegexSupport(List.of(scopeIncludePattern),
					StringUtils.isEmpty(scopeExcludePattern) ? List.of() : List.of(scopeExcludePattern));
		} catch (PatternSyntaxException e) {
			// Keeps the regex error and names the architecture, so a bad pattern fails
			// construction rather than later scope checks.
			throw new SolmeRioException("Invalid scope pattern of architecture " + name + ": " + e.getMessage(), e);
		}
	}

	/** Returns whether the elements are files (else types). */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Returns which findings the assessment creates. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the pattern of the elements in scope. */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Returns the pattern of the elements left out of scope, may be empty. */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Returns whether the element is in the scope of the architecture. */
	public boolean isInScope(String element) {
		// ArchitectureAnnotater places only the elements for which this holds.
		return scope.isIncluded(element);
	}

	/** Returns who created the architecture and when. */
	public ArchitectureCreationModificationInfo getCreationAndModificationInfo() {
		return creationAndModificationInfo;
	}

	/** Returns the policies. */
	public List<DependencyPolicy> getPolicies() {
		// Returns the stored list itself. ArchitectureAnnotater scans it in order, so the first
		// policy added for a pair of components wins.
		return policies;
	}

	/** Adds a policy. */
	public void addPolicy(DependencyPolicy policy) {
		// Appends without checking for duplicates.
		policies.add(policy);
	}

	/** Returns the elements in scope that no component holds. */
	public List<String> getOrphans() {
		// Returns the stored list itself, which ArchitectureAnnotater appends to.
		return orphans;
	}
}
