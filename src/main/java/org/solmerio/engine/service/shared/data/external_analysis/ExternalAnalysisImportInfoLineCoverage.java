/*
 * Carries the line coverage uploaded for one file as a JSON import info typed "line-coverage",
 * pairing the file's uniform path with a LineCoverageInfo. The JSON creator takes both values by
 * name and stores them unchanged. The coverage object is shared rather than copied, so changes to
 * it made through the getter show here.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/** Uploaded line coverage of one file. */
@JsonTypeName("line-coverage")
public class ExternalAnalysisImportInfoLineCoverage extends ExternalAnalysisImportInfo<LineCoverageInfo> {

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The coverage. */
	@JsonProperty("coverage")
	private final LineCoverageInfo coverage;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoLineCoverage(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("coverage") LineCoverageInfo coverage) {
		this.uniformPath = uniformPath;
		// There is no null check, so a missing coverage property leaves the field null.
		this.coverage = coverage;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the coverage. */
	public LineCoverageInfo getCoverage() {
		return coverage;
	}
}
