// Stand-in for the analysis engine's reader of .NET profiler traces. It reads a plain text trace: one executed method
// a line, "ASSEMBLY:TOKEN" with the assembly's name and the method's metadata token (decimal or 0x-hex), e.g.
// "Calc:0x06000002". Other lines (headers, comments) are passed over.
package eu.cqse.solmerio.engine.testgap.scope.traces.dotnet;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

import eu.cqse.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;

/** Reads the executed methods of a .NET trace. */
public class DotNetTraceUtils {

	/** A line naming an executed method. */
	private static final Pattern METHOD_LINE = Pattern.compile("([^:#\\s][^:]*):(0[xX][0-9a-fA-F]+|\\d+)");

	/** Returns the executed methods of the trace whose assembly the filter accepts. */
	public static Set<ProfilerIdFeature> readExecutedMethods(String trace, String fileName,
			Predicate<String> assemblyFilter) {
		Set<ProfilerIdFeature> methods = new HashSet<>();
		for (String line : StringUtils.splitLines(trace)) {
			Matcher matcher = METHOD_LINE.matcher(line.trim());
			if (matcher.matches() && assemblyFilter.test(matcher.group(1))) {
				methods.add(new ProfilerIdFeature(matcher.group(1), Long.decode(matcher.group(2))));
			}
		}
		return methods;
	}
}
