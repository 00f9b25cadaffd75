// Stand-in for the analysis engine's base of repository change retrievers, the processors that read the
// commits of a repository for the analysis. The engine is not part of this program; the web services only
// name retriever classes, to find the projects whose triggers use them.
package org.solmerio.engine.index.repository;

/** A processor of the analysis engine that reads the changes of a repository. */
public abstract class RepositoryChangeRetrieverBase {
	// The services use the class only by name.
}
