/*
 * Keeps one process-wide map per external analysis tool, from finding type id to the described
 * name, filled through initializeMessageManagerFor. Writes are synchronized on the class. Each
 * call swaps in a complete new map for that tool.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Knows, per external analysis tool, the finding messages (names) of the described finding types, so that findings
 * of a known type are reported with the described name.
 */
public class ExternalAnalysisToolMessageManager {

	/** The messages by tool and type id. */
	private static final Map<EAnalysisTool, Map<String, String>> MESSAGES = new EnumMap<>(EAnalysisTool.class);

	/** Sets the messages of the tool from the descriptions, replacing the earlier ones. */
	public static synchronized void initializeMessageManagerFor(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {
		// Building a fresh map drops type ids missing from the new descriptions; of two
		// descriptions with the same type id, the later one's name wins.
		Map<String, String> messages = new HashMap<>();
		for (ExternalFindingsDescription description : descriptions) {
			messages.put(description.getTypeId(), description.getName());
		}
		MESSAGES.put(tool, messages);
	}
}
