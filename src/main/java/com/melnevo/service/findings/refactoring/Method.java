/*
 * Bundles what the extract-method analysis needs about one method: its parsed entity, the names of
 * its class's attributes and its control flow graph. ExtractMethodCandidate reads the entity's
 * statements and line span and uses the attribute names to keep them out of parameter lists. All
 * three values are stored as given, not copied.
 */
package com.melnevo.service.findings.refactoring;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** A method to refactor: its entity, the attributes of its class and its control flow graph. */
public class Method {

	/** The method entity. */
	private final ShallowEntity entity;

	/** The names of the attributes of the class (not passed as parameters). */
	private final List<String> globalVariables;

	/** The control flow graph. */
	private final ControlFlowGraph controlFlowGraph;

	/** Constructor. */
	public Method(ShallowEntity entity, List<String> globalVariables, ControlFlowGraph controlFlowGraph) {
		this.entity = entity;
		this.globalVariables = globalVariables;
		this.controlFlowGraph = controlFlowGraph;
	}

	/** Returns the method entity. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Returns the names of the attributes of the class. */
	public List<String> getGlobalVariables() {
		return globalVariables;
	}

	/** Returns the control flow graph. */
	public ControlFlowGraph getControlFlowGraph() {
		return controlFlowGraph;
	}

	/** Returns the number of lines of the method. */
	public int getLength() {
		return entity.getEndLine() - entity.getStartLine() + 1;
	}
}
