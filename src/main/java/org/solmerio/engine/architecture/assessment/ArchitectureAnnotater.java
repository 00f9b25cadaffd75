/*
 * Assesses in three passes over shared state. The first builds a child-to-parent map of all
 * components, the second maps each in-scope element to its component, and the third walks every
 * dependency and looks up policies through the parent map. Results go straight into the
 * architecture's orphan list, the components' element lists and the policies' lists. Nothing is
 * cleared first, so results add to what is already there.
 */
package org.solmerio.engine.architecture.assessment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.architecture.scope.DependencyPolicy.ElementDependency;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Assesses an architecture against its scope (each element with the elements it depends on) and writes the
 * result into the architecture: each element in scope goes to the innermost component whose patterns include it
 * (else it is an orphan), and each dependency between elements of two different components goes to the most
 * specific policy between the components or their parents, as a violation of a DENY policy or as allowed by an
 * ALLOW policy. Dependencies that no policy covers are left alone.
 */
public class ArchitectureAnnotater {

	/** The architecture. */
	private final ArchitectureDefinition architecture;

	/** The dependencies of each element. */
	private final Map<String, ListMap<String, ElementLocation>> scope;

	/** The parent of each component. */
	private final Map<ComponentNode, ComponentNode> parents = new HashMap<>();

	/** Constructor. */
	public ArchitectureAnnotater(ArchitectureDefinition architecture,
			Map<String, ListMap<String, ElementLocation>> scope) {
		this.architecture = architecture;
		this.scope = scope;
	}

	/** Writes the assessment into the architecture. */
	public void annotateArchitectureWithResult() throws SolmeRioException {
		for (ComponentNode component : architecture.getAllComponents()) {
			// Filled before any lookup, because findPolicy climbs components through this map; a
			// component without an entry ends its climb.
			component.getSubComponents().forEach(child -> parents.put(child, component));
		}
		Map<String, ComponentNode> componentOfElement = new HashMap<>();
		for (String element : scope.keySet()) {
			// Elements outside the architecture's scope are neither placed nor orphans.
			if (!architecture.isInScope(element)) {
				continue;
			}
			ComponentNode component = findComponent(architecture.getSubComponents(), element);
			if (component == null) {
				architecture.getOrphans().add(element);
			} else {
				component.getElements().add(element);
				// Only placed elements enter this map, so orphans and out-of-scope elements never
				// count as source or target below.
				componentOfElement.put(element, component);
			}
		}
		for (Map.Entry<String, ListMap<String, ElementLocation>> entry : scope.entrySet()) {
			ComponentNode source = componentOfElement.get(entry.getKey());
			if (source == null) {
				continue;
			}
			for (String target : entry.getValue().getKeys()) {
				ComponentNode targetComponent = componentOfElement.get(target);
				// Skips dependencies on unplaced elements and dependencies within one component.
				if (targetComponent == null || targetComponent == source) {
					continue;
				}
				DependencyPolicy policy = findPolicy(source, targetComponent);
				if (policy == null) {
					continue;
				}
				// Keeps each file once, in first-seen order: locations in A.java, A.java and
				// B.java give [A.java, B.java].
				Set<String> files = new LinkedHashSet<>();
				entry.getValue().getCollection(target).forEach(location -> files.add(location.getUniformPath()));
				ElementDependency dependency = new ElementDependency(entry.getKey(), target, new ArrayList<>(files));
				// Any policy type other than DENY counts as allowing.
				if (policy.getType() == DependencyPolicy.EPolicyType.DENY) {
					policy.getViolations().add(dependency);
				} else {
					policy.getAllowed().add(dependency);
				}
			}
		}
	}

	/** Returns the innermost of the components (and those below them) that includes the element, or null. */
	private static ComponentNode findComponent(List<ComponentNode> components, String element) {
		for (ComponentNode component : components) {
			// Sub-components are searched before the component itself, so the innermost match
			// wins, and among siblings the first in list order wins. With X including ".*" and its
			// child Y including "a/.*", "a/b" goes to Y and "c" goes to X.
			ComponentNode inner = findComponent(component.getSubComponents(), element);
			if (inner != null) {
				return inner;
			}
			if (component.getIncludeExcludeRegexSupport().isIncluded(element)) {
				return component;
			}
		}
		return null;
	}

	/**
	 * Returns the policy between the source and the target component or their parents, preferring the innermost
	 * source, then the innermost target; null if there is none.
	 */
	private DependencyPolicy findPolicy(ComponentNode source, ComponentNode target) {
		for (ComponentNode sourceLevel = source; sourceLevel != null; sourceLevel = parents.get(sourceLevel)) {
			for (ComponentNode targetLevel = target; targetLevel != null; targetLevel = parents.get(targetLevel)) {
				// The first pair where both walks meet ends the whole search with null. For
				// siblings a.b and a.c under a parent a that has no parent, the pairs checked are
				// (a.b, a.c), (a.b, a) and (a, a.c), and then (a, a) stops the search.
				if (sourceLevel == targetLevel) {
					return null;
				}
				// Matches by component name, and the first matching policy in list order wins.
				for (DependencyPolicy policy : architecture.getPolicies()) {
					if (policy.getSource().equals(sourceLevel.getName())
							&& policy.getTarget().equals(targetLevel.getName())) {
						return policy;
					}
				}
			}
		}
		return null;
	}
}
