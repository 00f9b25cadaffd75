package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.List;

/** The exceptions that a language's library defines, as the base of a project's exceptions. */
public interface ILanguageSpecificExceptionSupport {

	/** Returns the edges from each library exception to its parent. */
	List<ExceptionsTreeEdge> getLanguageSpecificExceptions();
}
