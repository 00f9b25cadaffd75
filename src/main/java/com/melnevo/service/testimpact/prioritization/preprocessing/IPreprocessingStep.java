package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/** A step that loads data about the tests before they are prioritized. */
public interface IPreprocessingStep {

	/** Loads the data into the tests. */
	void process(Set<PrioritizableTest> tests) throws StorageException;
}
