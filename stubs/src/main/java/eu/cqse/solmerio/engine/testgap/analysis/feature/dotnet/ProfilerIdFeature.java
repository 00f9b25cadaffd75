// Stand-in for the analysis engine's test gap feature of a .NET method that the profiler reported as executed: the
// assembly's name and the method's metadata token.
package eu.cqse.solmerio.engine.testgap.analysis.feature.dotnet;

import java.util.Objects;

/** An executed .NET method: its assembly and metadata token. */
public class ProfilerIdFeature {

	/** The name of the assembly, without file extension. */
	private final String assemblyName;

	/** The metadata token of the method. */
	private final long methodToken;

	/** Constructor. */
	public ProfilerIdFeature(String assemblyName, long methodToken) {
		this.assemblyName = assemblyName;
		this.methodToken = methodToken;
	}

	/** Returns the name of the assembly, without file extension. */
	public String getAssemblyName() {
		return assemblyName;
	}

	/** Returns the metadata token of the method. */
	public long getMethodToken() {
		return methodToken;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof ProfilerIdFeature && ((ProfilerIdFeature) other).assemblyName.equals(assemblyName)
				&& ((ProfilerIdFeature) other).methodToken == methodToken;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(assemblyName, methodToken);
	}
}
