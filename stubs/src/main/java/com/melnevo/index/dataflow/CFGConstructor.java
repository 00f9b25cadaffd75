// Stand-in for the analysis engine's control flow graph construction: one graph per method of the parsed file.
package com.melnevo.index.dataflow;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/** Builds the control flow graphs of the methods of a file. */
public class CFGConstructor {

	/** Returns the graph of each method of the entities, in the order of their lines. */
	public static List<ControlFlowGraph> getControlFlowGraphs(ELanguage language, String uniformPath,
			List<ShallowEntity> entities) {
		List<ControlFlowGraph> graphs = new ArrayList<>();
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {
			graphs.add(new ControlFlowGraph(List.of(method)));
		}
		return graphs;
	}
}
