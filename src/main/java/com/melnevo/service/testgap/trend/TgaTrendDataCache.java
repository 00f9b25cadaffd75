/*
 * Keeps the assessed methods of the trend's current point, grouped by file in a path-sorted map.
 * addData replaces whole files with newly assessed data, and invalidateFiles drops files.
 * methodsHaveBeenCovered rewrites states in place when an upload executes methods. countStates
 * totals the test gap states.
 */
package com.melnevo.service.testgap.trend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import org.solmerio.lib.commons.collections.CounterSet;

/** The assessed methods of the trend at its current point, by file. */
public class TgaTrendDataCache {

	/** The assessed methods by uniform path. */
	private final Map<String, List<AssessedMethodData>> methodsByFile = new TreeMap<>();

	/** Adds the methods, replacing those of their files. */
	public void addData(AssessedTgaData data) {
		// Each file's methods are grouped into a fresh map first and then put in one step, so a
		// file's old list is replaced entirely. Methods that vanished from that file do not
		// linger, and files absent from the data keep their old methods.
		Map<String, List<AssessedMethodData>> added = new TreeMap<>();
		for (AssessedMethodData method : data.getMethods()) {
			added.computeIfAbsent(method.getLocation().getUniformPath(), path -> new ArrayList<>()).add(method);
		}
		methodsByFile.putAll(added);
	}

	/** Removes the methods of the files. */
	public void invalidateFiles(Collection<String> files) {
		// Removing through keySet removes the entries from the map itself.
		methodsByFile.keySet().removeAll(files);
	}

	/**
	 * Marks the methods as executed: an added or changed method becomes the covered state (a tested change, or
	 * executed for execution only); every method's execution state becomes executed.
	 */
	public void methodsHaveBeenCovered(Set<MethodLocation> methods, ETestGapState coveredState) {
		for (List<AssessedMethodData> fileMethods : methodsByFile.values()) {
			for (int i = 0; i < fileMethods.size(); i++) {
				AssessedMethodData method = fileMethods.get(i);
				if (!methods.contains(method.getLocation())) {
					continue;
				}
				ETestGapState testGapState = method.getAssessment().testGapState;
				// Only a TESTED_CHURN covered state changes the test gap state, and only for
				// methods that aren't UNCHANGED. Any other covered state leaves the test gap state
				// as it was.
				if (coveredState == ETestGapState.TESTED_CHURN && testGapState != ETestGapState.UNCHANGED) {
					testGapState = coveredState;
				}
				// The slot is overwritten with what withStates returns, and the execution state
				// becomes EXECUTED in every case. This needs lists that support set, which the
				// ArrayLists built in addData do.
				fileMethods.set(i, method.withStates(testGapState, ETestGapState.EXECUTED));
			}
		}
	}

	/** Returns the number of methods in each state that the request asks for. */
	public CounterSet<ETestGapState> countStates() {
		CounterSet<ETestGapState> states = new CounterSet<>();
		for (List<AssessedMethodData> fileMethods : methodsByFile.values()) {
			for (AssessedMethodData method : fileMethods) {
				// Each method counts once, under the state getTestGapState reports.
				states.inc(method.getTestGapState());
			}
		}
		return states;
	}
}
