// Stand-in for the analysis engine's test gap source locations: the file and line region of a method that an
// uploaded trace (a profiled procedure, a .NET method) is mapped to.
package eu.cqse.solmerio.engine.testgap.melnevo;

import org.solmerio.lib.commons.region.LineBasedRegion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The uniform path and line region of a method. */
public class SourceLocation {

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The lines of the method. */
	@JsonProperty("region")
	private final LineBasedRegion region;

	/** Constructor. */
	@JsonCreator
	public SourceLocation(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("region") LineBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the lines of the method. */
	public LineBasedRegion getRegion() {
		return region;
	}
}
