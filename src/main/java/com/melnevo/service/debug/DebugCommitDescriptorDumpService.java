/*
 * Writes each descriptor's JSON serialization on its own line, in list order; an empty list writes
 * nothing, and the writer is neither flushed nor closed here.
 */
package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/** Dumps commit descriptors exactly as they are stored: one JSON object a line. */
public class DebugCommitDescriptorDumpService {

	/** Writes each commit, with its parents, as one line of JSON. */
	public static void dumpCommits(List<ParentedCommitDescriptor> commits, PrintWriter outputWriter) {
		for (ParentedCommitDescriptor commit : commits) {
			outputWriter.println(JsonUtils.serializeToJSON(commit));
		}
	}
}
