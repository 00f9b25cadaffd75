package com.melnevo.index.external;

import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;

/** The partitions of external analysis results: each upload goes into a named partition. */
public class ExternalAnalysisPartitionIndex {

	/** What a partition name may consist of. */
	private static final Pattern PARTITION_NAME_PATTERN = Pattern.compile("[^/\\\\:*?\"<>|\\p{Cntrl}]+");

	/** Throws {@link BadRequestException} unless the name is a valid partition name. */
	public static void validatePartitionName(String partition) {
		if (!PARTITION_NAME_PATTERN.matcher(partition).matches()) {
			throw new BadRequestException("Invalid partition name '" + partition
					+ "': it must not be empty nor contain / \\ : * ? \" < > | or control characters.");
		}
	}
}
