package com.melnevo.service.findings.refactoring;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Reads the lines of findings and finds their methods. */
public class TrackedFindingUtils {

	/** Returns the first line of the finding; 1 for a finding on a whole file. */
	public static int getStartLine(TrackedFinding finding) {
		if (finding.getLocation() instanceof TextRegionLocation) {
			return ((TextRegionLocation) finding.getLocation()).getRawStartLine();
		}
		return 1;
	}

	/** Returns the last line of the finding; 1 for a finding on a whole file. */
	public static int getEndLine(TrackedFinding finding) {
		if (finding.getLocation() instanceof TextRegionLocation) {
			return ((TextRegionLocation) finding.getLocation()).getRawEndLine();
		}
		return 1;
	}

	/** Returns the first graph whose method holds the finding's first line; none is an error. */
	public static ControlFlowGraph getControlFlowGraphOfMethodFromFinding(List<ControlFlowGraph> graphs,
			TrackedFinding finding) throws SolmeRioException {
		int line = getStartLine(finding);
		for (ControlFlowGraph graph : graphs) {
			// The first entity of each graph is taken as the method whose line span is checked.
			ShallowEntity method = graph.getEntities().get(0);
			if (method.getStartLine() <= line && line <= method.getEndLine()) {
				return graph;
			}
		}
		throw new SolmeRioException("The finding " + finding.getId() + " lies in no method.");
	}
}
