// Stand-in for the analysis engine's Simulink model tracing, which links generated code to model blocks.
package com.melnevo.index.simulink.tracing;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.CodeLink;
import org.solmerio.engine.index.resource.ICodeLinkProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * Links the trace comments of code generated from Simulink models (block references such as
 * {@code '<S1>/Gain'} or {@code '<Root>/In1'}) to the referenced block. Finds no links while the
 * project holds no Simulink model data.
 */
public class SimulinkCodeTraceLinkProvider implements ICodeLinkProvider {

	/** The name of the index that holds the project's Simulink model data. */
	private static final String MODEL_INDEX_NAME = "SimulinkModelInfoIndex";

	/** A quoted block reference in a trace comment; group 1 is the reference without quotes. */
	private static final Pattern TRACE_TAG = Pattern.compile("'(<(?:Root|S\\d+)>(?:/[^'\\r\\n]*)?)'");

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	public SimulinkCodeTraceLinkProvider(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** Returns one link per block reference in the content, each covering the reference without quotes. */
	@Override
	public List<CodeLink> getCodeLinks(String uniformPath, String content) {
		List<CodeLink> links = new ArrayList<>();
		if (content == null || !projectStorageSystem.hasIndex(MODEL_INDEX_NAME)) {
			return links;
		}
		Matcher matcher = TRACE_TAG.matcher(content);
		while (matcher.find()) {
			links.add(new CodeLink(matcher.start(1), matcher.end(1), matcher.group(1)));
		}
		return links;
	}
}
