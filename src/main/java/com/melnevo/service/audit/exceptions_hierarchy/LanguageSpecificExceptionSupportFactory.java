/*
 * Supplies the base exception edges for a language: only Java gets support, returned as a lambda
 * that builds a fixed list of common library exceptions with their parents.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Returns the exception support of a language; Java is the one supported language. */
public class LanguageSpecificExceptionSupportFactory {

	/** Returns the support of the language, empty if it has none. */
	public static Optional<ILanguageSpecificExceptionSupport> getForLanguage(ELanguage language) {
		if (language != ELanguage.JAVA) {
			return Optional.empty();
		}
		// Each call of the supplier builds a fresh list, so callers may modify it.
		return Optional.of(() -> {
			List<ExceptionsTreeEdge> edges = new ArrayList<>();
			// Throwable appears here only as a parent, never as an exception of its own, so the
			// tree manager treats it as a root with an unknown parent.
			edges.add(new ExceptionsTreeEdge(Exception.class, Throwable.class, EExceptionSource.LANGUAGE_LIBRARY));
			edges.add(new ExceptionsTreeEdge(Error.class, Throwable.class, EExceptionSource.LANGUAGE_LIBRARY));
			edges.add(new ExceptionsTreeEdge(RuntimeException.class, Exception.class,
					EExceptionSource.LANGUAGE_LIBRARY));
			edges.add(new ExceptionsTreeEdge(IOException.class, Exception.class, EExceptionSource.LANGUAGE_LIBRARY));
			edges.add(new ExceptionsTreeEdge(UncheckedIOException.class, RuntimeException.class,
					EExceptionSource.LANGUAGE_LIBRARY));
			edges.add(new ExceptionsTreeEdge(IllegalArgumentException.class, RuntimeException.class,
					EExceptionSource.LANGUAGE_LIBRARY));
			edges.add(new ExceptionsTreeEdge(IllegalStateException.class, RuntimeException.class,
					EExceptionSource.LANGUAGE_LIBRARY));
			return edges;
		});
	}
}
