// Stand-in for the analysis engine's PL/SQL parser: finds the procedures and functions of a package body, for the
// test gap model and for the mapping of procedures named by the PL/SQL hierarchical profiler to their code.
package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.melnevo.index.testgap.MethodInfo;

/** Finds the procedures and functions of a PL/SQL package body: from their key word to "END name;". */
public class PlsqlProcedureFinder {

	/** The package body. */
	private static final Pattern PACKAGE_BODY = Pattern.compile("(?i)\\bPACKAGE\\s+BODY\\s+(?:\\w+\\.)?\"?(\\w+)\"?");

	/** The start of a procedure or function. */
	private static final Pattern PROCEDURE = Pattern.compile("(?i)\\b(?:PROCEDURE|FUNCTION)\\s+\"?(\\w+)\"?");

	/** Returns whether procedures of the file are found. */
	public static boolean handles(String uniformPath) {
		String lower = uniformPath.toLowerCase(Locale.ROOT);
		return lower.endsWith(".pkb") || lower.endsWith(".sql");
	}

	/** Returns the package of the package body in the content (upper case), or null. */
	public static String findPackage(String content) {
		Matcher matcher = PACKAGE_BODY.matcher(content);
		if (!matcher.find()) {
			return null;
		}
		return matcher.group(1).toUpperCase(Locale.ROOT);
	}

	/** Returns the procedures and functions (upper-case names) of the package body in the content. */
	public static List<MethodInfo> findProcedures(String content) {
		List<MethodInfo> procedures = new ArrayList<>();
		if (findPackage(content) == null) {
			return procedures;
		}
		Matcher matcher = PROCEDURE.matcher(content);
		int searchFrom = 0;
		while (matcher.find(searchFrom)) {
			String name = matcher.group(1).toUpperCase(Locale.ROOT);
			Matcher end = Pattern.compile("(?i)\\bEND\\s+\"?" + Pattern.quote(matcher.group(1)) + "\"?\\s*;")
					.matcher(content);
			if (!end.find(matcher.end())) {
				searchFrom = matcher.end();
				continue;
			}
			int last = end.end() - 1;
			procedures.add(new MethodInfo(name, new OffsetBasedRegion(matcher.start(), last),
					lineOf(content, matcher.start()), lineOf(content, last),
					DigestUtils.sha1Hex(content.substring(matcher.start(), last + 1).replaceAll("\\s+", ""))));
			searchFrom = end.end();
		}
		return procedures;
	}

	/** Returns the 1-based line of the offset. */
	private static int lineOf(String content, int offset) {
		int line = 1;
		for (int i = 0; i < offset; i++) {
			if (content.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}
}
