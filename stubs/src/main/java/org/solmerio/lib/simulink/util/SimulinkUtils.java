// Stand-in for the Simulink model library (model, Stateflow, UI data and utilities): a model read from the plain
// text form of .mdl files, with only the members that the Simulink services call.
package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.List;

/** Utilities for Simulink ids. */
public class SimulinkUtils {

	/** Splits a qualified id at single slashes; a doubled slash is a slash within a name. */
	public static List<String> splitSimulinkId(String id) {
		List<String> names = new ArrayList<>();
		for (String part : id.split("(?<!/)/(?!/)")) {
			if (!part.isEmpty()) {
				names.add(part.replace("//", "/"));
			}
		}
		return names;
	}
}
