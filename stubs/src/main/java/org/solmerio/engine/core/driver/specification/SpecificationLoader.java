// Stand-in for the analysis engine's loader of analysis specifications (the engine is not part of
// this program). It is handed through the server to services that set up analyses.
package org.solmerio.engine.core.driver.specification;

/** Loads the specifications of analyses. */
public class SpecificationLoader {
	// The engine's specifications are not available here.
}
