package com.melnevo.index.report.parser;

import java.util.Optional;

/** A report parser whose report names files relative to a folder: the prefix is put before each of its paths. */
public interface IPathPrefixedReportParser extends IReportParser {

	/** Sets the prefix of the report's paths. */
	void setPathPrefix(Optional<String> pathPrefix);
}
