/*
 * Groups the tests by partition and asks the retriever for their executions, one partition at a
 * time. Each test's duration is then set from its execution. Tests with no known execution are
 * counted and logged.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Sets the duration of each test from its last execution in its partition. */
public class LoadTestDurationStep implements IPreprocessingStep {

	/** The retriever of the data. */
	private final TiaDataRetriever dataRetriever;

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public LoadTestDurationStep(TiaDataRetriever dataRetriever, ILogger logger) {
		this.dataRetriever = dataRetriever;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public void process(Set<PrioritizableTest> tests) throws StorageException {
		// Each partition's list keeps a fixed order, and the paths passed to the retriever below
		// follow it.
		Map<String, List<PrioritizableTest>> testsByPartition = tests.stream()
				.collect(Collectors.groupingBy(PrioritizableTest::getPartition));
		int unknown = 0;
		for (Map.Entry<String, List<PrioritizableTest>> entry : testsByPartition.entrySet()) {
			List<TestExecutionWithPartition> executions = dataRetriever.getTestExecutions(entry.getKey(),
					CollectionUtils.map(entry.getValue(), PrioritizableTest::toUniformPath));
			// Executions pair with tests by index. A null entry means no known execution, which
			// leaves that test's duration unset and adds to the count.
			for (int i = 0; i < executions.size(); i++) {
				if (executions.get(i) == null) {
					unknown++;
					continue;
				}
				entry.getValue().get(i)
						.setDurationInMs(Math.round(executions.get(i).getTestExecution().getDurationSeconds() * 1000));
			}
		}
		if (unknown > 0) {
			logger.info("No duration known of " + unknown + " tests");
		}
	}
}
