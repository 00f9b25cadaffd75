// Stand-in for the analysis engine's control flow graphs: the graph of one method, here its entities in the order
// of their lines.
package org.solmerio.engine.controlflowgraph;

import java.util.List;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** The control flow graph of a method. */
public class ControlFlowGraph {

	/** The method entity; its descendants are its statements. */
	private final List<ShallowEntity> entities;

	/** Constructor. */
	public ControlFlowGraph(List<ShallowEntity> entities) {
		this.entities = entities;
	}

	/** Returns the method entity; its descendants are its statements. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}
}
