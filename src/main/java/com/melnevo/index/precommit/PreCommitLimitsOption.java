/*
 * Holds the limits on pre-commit uploads as a server option whose public fields are filled and
 * described through the option framework; validate returns null when the values are usable and a
 * message otherwise.
 */
package com.melnevo.index.precommit;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** The server option with the limits of pre-commit analysis. */
public class PreCommitLimitsOption implements IOption {

	/** The name under which the option is stored. */
	public static final String OPTION_NAME = "precommit.limit.options";

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** The maximum number of files (uploaded and deleted) of one upload. */
	@OptionFieldDescription(description = "The maximum number of files of one pre-commit upload.")
	public int fileCount = 20;

	/** The maximum size of one file, e.g. "500kB". */
	@OptionFieldDescription(description = "The maximum size of one file, e.g. 500kB or 1MB.")
	public String fileSize = "500kB";

	/** The minimum time between two uploads of a user to a project, in seconds. */
	@OptionFieldDescription(description = "The minimum time between two uploads of a user to a project, in seconds.")
	public int timeLimit = 5;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Zero passes; only negative values fail, e.g. fileCount -1.
		if (fileCount < 0 || timeLimit < 0) {
			return "File count and time limit must not be negative.";
		}
		try {
			// The parsed size is discarded. The call only checks that a text such as "500kB" can
			// be read, and a text it rejects yields the parser's own message.
			FileSystemUtils.parseDataSize(fileSize);
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
		return null;
	}
}
