/*
 * Carries one file's uploaded findings, and the tracked findings of that file that the upload
 * resolves, as a JSON import info typed "findings". Both constructors end in the three-argument
 * one. It copies the given lists into its own lists, so later changes to the caller's lists do not
 * reach this object. The getters, however, hand out those internal lists themselves, so changes
 * made through them do show.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/** Uploaded findings of one file, and tracked findings of it that the upload resolves. */
@JsonTypeName("findings")
public class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>> {

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The new findings. */
	@JsonProperty("findings")
	private final List<DetachedFinding> findings = new ArrayList<>();

	/** The tracked findings that are resolved. */
	@JsonProperty("resolvedFindings")
	private final List<TrackedFinding> resolvedFindings = new ArrayList<>();

	/** Constructor for new findings. */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		// New uploads resolve nothing, so the resolved list starts empty.
		this(uniformPath, findings, Collections.emptyList());
	}

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoFindings(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("findings") List<DetachedFinding> findings,
			@JsonProperty("resolvedFindings") List<TrackedFinding> resolvedFindings) {
		this.uniformPath = uniformPath;
		// Neither list may be null, because addAll on null throws a NullPointerException; JSON
		// input must therefore carry both arrays.
		this.findings.addAll(findings);
		this.resolvedFindings.addAll(resolvedFindings);
	}

	/** Returns the {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the {@link #findings}. */
	public List<DetachedFinding> getFindings() {
		return findings;
	}

	/** Returns the {@link #resolvedFindings}. */
	public List<TrackedFinding> getResolvedFindings() {
		return resolvedFindings;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Example: 3 findings and 1 resolved finding of path a/B.java give "3 findings and 1
		// resolved findings of a/B.java".
		return findings.size() + " findings and " + resolvedFindings.size() + " resolved findings of " + uniformPath;
	}
}
