// Stand-in for the check framework's registry of checks: it lists the checks that the analysis stand-in runs (those of
// org.solmerio.engine.index.run.worker.FindingsCheck: line length, task tags, file size on every file, method length
// and custom exception definitions on Java files).
package eu.cqse.check.framework.core.registry;

import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;

/** The registry of the checks the analysis runs. */
public class CheckRegistry {

	/** The single instance. */
	private static final CheckRegistry INSTANCE = new CheckRegistry();

	/** The class that runs the checks. */
	private static final String CHECK_CLASS = "org.solmerio.engine.index.run.worker.FindingsCheck";

	/** The checks. */
	private final List<CheckInfo> checks = List.of(
			new CheckInfo("Line Length", "Lines longer than 120 characters are hard to read.", "Formatting",
					EnumSet.allOf(ELanguage.class), CHECK_CLASS),
			new CheckInfo("Task Tags", "TODO and FIXME comments mark work that is left to do.", "Comments",
					EnumSet.allOf(ELanguage.class), CHECK_CLASS),
			new CheckInfo("File Size", "Files longer than 300 lines are hard to understand.", "Structure",
					EnumSet.allOf(ELanguage.class), CHECK_CLASS),
			new CheckInfo("Method Length", "Methods longer than 30 lines are hard to understand.", "Structure",
					EnumSet.of(ELanguage.JAVA), CHECK_CLASS),
			new CheckInfo("Custom Exception Definition", "Classes that extend an exception class define own exceptions.",
					"Code Anomalies", EnumSet.of(ELanguage.JAVA), CHECK_CLASS));

	/** Returns the single instance. */
	public static CheckRegistry getInstance() {
		return INSTANCE;
	}

	/** Returns the descriptions of all checks. */
	public List<CheckInfo> getChecksInfos() {
		return checks;
	}
}
