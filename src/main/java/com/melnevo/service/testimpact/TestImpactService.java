/*
 * Selects the tests affected by a change and orders them with the strategy named in the request.
 * Both getImpactedTests variants build retriever options and a TiaDataRetriever, refuse with 412
 * when the end commit must be processed but is not, then load prioritization data. The first
 * variant orders all selected tests as one list. The second groups the selected tests by the
 * cluster ids of the caller's available tests, orders each cluster, then orders the clusters.
 * Before ordering, the strategy is created by reflection and given preprocessing steps for covered
 * methods and test durations.
 */
package com.melnevo.service.testimpact;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;
import com.melnevo.service.testimpact.prioritization.strategies.ITestPrioritizationStrategyType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;

/**
 * {@link ITestImpactServiceApi}-implementation
 */
@Path("api/projects/{project}/impacted-tests")
public class TestImpactService extends ApiBase implements ITestImpactServiceApi {

	/**
	 * Flat variant: no available tests are passed, so no clustering takes place and one ordered
	 * list is returned.
	 */
	@Override
	public List<PrioritizableTest> getImpactedTests(TiaRequestOptions tiaRequestOptions) throws StorageException {
		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions,
				getServiceInfo().getProjectStorageSystem());
		TiaDataRetriever dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions,
				getServiceInfo().getProjectStorageSystem());
		// Checked before any prioritization data is loaded, so an unprocessed commit never yields
		// a partial answer.
		ensureCommitIsProcessed(tiaRequestOptions, dataRetriever);

		TestPrioritizationData testPrioritizationData = dataRetriever.getTestPrioritizationData();
		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever, tiaRequestOptions, testPrioritizationData);

		return prioritizationStrategy.orderTests(testPrioritizationData.getSelectedTests(),
				testPrioritizationData.getMethodsToTest());
	}

	@Override
	public List<PrioritizableTestCluster> getImpactedTests(TiaRequestOptions tiaRequestOptions, List<ClusteredTestDetails> availableTests) throws StorageException {
		// Clustering maps every selected test to an entry of the available tests, so an empty list
		// is refused up front with 400.
		if (availableTests.isEmpty()) {
			throw new BadRequestException("Available tests must not be empty.");
		}

		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions,
				getServiceInfo().getProjectStorageSystem());
		TiaDataRetriever dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions, availableTests,
				getServiceInfo().getProjectStorageSystem());

		ensureCommitIsProcessed(tiaRequestOptions, dataRetriever);

		return getPrioritizedTestResult(dataRetriever, tiaRequestOptions);
	}

	/**
	 * Only acts when the request asks for it; otherwise an unprocessed commit is answered with
	 * whatever data exists.
	 */
	private static void ensureCommitIsProcessed(TiaRequestOptions tiaRequestOptions,
					 TiaDataRetriever dataRetriever) throws StorageException {
		if (tiaRequestOptions.isEnsureProcessed() && !dataRetriever.isRequestedCommitProcessed()) {
			throw new WebApplicationException("The requested commit " + tiaRequestOptions.getEndCommit() + " has not been processed yet!",
					Response.Status.PRECONDITION_FAILED);
		}
	}

	private List<PrioritizableTestCluster> getPrioritizedTestResult(TiaDataRetriever dataRetriever, TiaRequestOptions tiaRequestOptions) throws StorageException {
		TestPrioritizationData testPrioritizationData = dataRetriever.getTestPrioritizationData();
		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(
				dataRetriever, tiaRequestOptions, testPrioritizationData);

		List<PrioritizableTestCluster> testClusters = new ArrayList<>();

		// Each cluster is ordered separately against the same list of methods to test.
		testPrioritizationData.getTestClustersById().forEach(entry -> {
			Set<PrioritizableTest> testsInCluster = entry.getValue();
			List<PrioritizableTest> orderedTests = prioritizationStrategy.orderTests(testsInCluster,
					testPrioritizationData.getMethodsToTest());
			// Clears the additionally covered methods kept on each test after the in-cluster
			// ordering, so the final cross-cluster ordering does not start from values left by
			// this pass.
			orderedTests.forEach(PrioritizableTest::resetCurrentAdditionallyCoveredMethods);

			testClusters.add(new PrioritizableTestCluster(entry.getKey(), orderedTests));
		});

		// The clusters are ordered against each other after all of them were filled.
		return prioritizationStrategy.orderMultipleTests(testClusters, testPrioritizationData.getMethodsToTest());
	}

	/**
	 * A new step manager is built per call. The strategy then loads whatever further data it needs
	 * for the selected tests through the registered steps.
	 */
	private ITestPrioritizationStrategy initTestPrioritizationStrategy(TiaDataRetriever dataRetriever,
																	   TiaRequestOptions tiaRequestOptions,
																	   TestPrioritizationData testPrioritizationData) throws StorageException {
		PreprocessingStepManager preprocessingStepManager = new PreprocessingStepManager();
		registerStepsToManager(preprocessingStepManager, dataRetriever);

		ITestPrioritizationStrategy prioritizationStrategy = createPrioritizationStrategy(tiaRequestOptions.getPrioritizationStrategy());
		prioritizationStrategy.loadFurtherData(preprocessingStepManager, testPrioritizationData.getSelectedTests());
		return prioritizationStrategy;
	}

	private void registerStepsToManager(PreprocessingStepManager preprocessingStepManager,
			TiaDataRetriever dataRetriever) {
		preprocessingStepManager.registerStep(new LoadCoveredMethodsStep(dataRetriever, getLogger()));
		preprocessingStepManager.registerStep(new LoadTestDurationStep(dataRetriever, getLogger()));
	}

	private static ITestPrioritizationStrategy createPrioritizationStrategy(
			ITestPrioritizationStrategyType prioritizationStrategyType) {
		try {
			// Reflective creation failures become 500 with the cause attached.
			return prioritizationStrategyType.create();
		} catch (ReflectiveOperationException e) {
			throw new InternalServerErrorException("Test prioritization failed", e);
		}
	}
}
