/*
 * Loads the covered methods of all tests in one retriever call. Each method id is parsed into a
 * method location, and the resulting set is stored on its test. The step then logs how many tests
 * it handled.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Sets the methods that each test covers. */
public class LoadCoveredMethodsStep implements IPreprocessingStep {

	/** The retriever of the data. */
	private final TiaDataRetriever dataRetriever;

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public LoadCoveredMethodsStep(TiaDataRetriever dataRetriever, ILogger logger) {
		this.dataRetriever = dataRetriever;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public void process(Set<PrioritizableTest> tests) throws StorageException {
		// Results are paired with tests by position. The retriever must therefore return one entry
		// per test in the set's iteration order, which this list copies.
		List<PrioritizableTest> orderedTests = new ArrayList<>(tests);
		Iterator<Set<String>> methods = dataRetriever.getCoveredMethodsPerTest(tests).iterator();
		for (PrioritizableTest test : orderedTests) {
			// next throws NoSuchElementException if the retriever returns fewer entries than there
			// are tests.
			Set<MethodLocation> coveredMethods = CollectionUtils.mapToSet(methods.next(),
					TestsToMethodsMapIndex::parseMethodId);
			test.setCoveredMethods(coveredMethods);
		}
		logger.info("Loaded the covered methods of " + orderedTests.size() + " tests");
	}
}
