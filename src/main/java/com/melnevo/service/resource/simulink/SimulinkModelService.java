/*
 * Serves the UI data for a whole Simulink model, a nested subsystem, or a Stateflow chart inside
 * it, which is chosen by an optional qualified-name parameter. A request first resolves the target
 * path to a unique architecture element and loads that model. It then walks the qualified name
 * through sub-blocks, switching to chart states once a Stateflow block is reached, and wraps the
 * element it ends on in UI data. The history option chosen in process is kept in a field, and both
 * model loading and the model-path lookup read it, so process must run first. The service passes
 * itself to the block UI data as the model resolver, and it folds the opaque-libraries option into
 * its cache hash so that responses change when that option changes.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;

import java.util.List;
import java.util.Optional;

import static com.melnevo.service.resource.simulink.SimulinkModelService.SUB_SYSTEM_PARAMETER;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.ui.SimulinkBlockUIData;
import org.solmerio.lib.simulink.ui.SimulinkChartUiData;
import org.solmerio.lib.simulink.ui.SimulinkUiDataBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Provides the model data for Simulink resources. */
@ASolmeRioService(id = "simulink-model/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the content for the specified sub system of a simulink model (mdl and slx) or the model itself.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SimulinkModel", description = "Returns the content for the element provided after the slash.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SUB_SYSTEM_PARAMETER, description = "Specifies the sub system to be returned. If not set, the UI data for the model itself will be returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class SimulinkModelService extends AnalysisAwareQueryBasedCachingService
		implements SimulinkBlockUIData.IModelResolver {

	/** Service parameter for defining which sub system of a Simulink model should be loaded. */
	public static final String SUB_SYSTEM_PARAMETER = "sub-system";

	// Stripped from the sub-system parameter so that a value with or without this prefix selects
	// the same element, for example "SimulinkBlock:X" becomes "X".
	private static final String SIMULINK_BLOCK_PREFIX = "SimulinkBlock:";

	// Set on each call to process and read later by loadModel and resolveModelPath. Until process
	// has run, it is still unset.
	private HistoryAccessOption historyAccessOption;

	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		// The trailing slash is removed so that "a/b.slx/" and "a/b.slx" resolve to the same
		// element.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		historyAccessOption = determineHistoryOption(query);
		// When the parameter is missing, the empty default leads findModelElement to return the
		// root model.
		String subSystemQualifiedName = StringUtils.stripPrefix(
				query.getStringParameter(SUB_SYSTEM_PARAMETER, ""), SIMULINK_BLOCK_PREFIX);

		// An empty result means the path matches no single architecture element, and it becomes a
		// BadRequestException just below.
		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		SimulinkModel model = loadModel(
				resolvedPath.orElseThrow(() -> new BadRequestException("Unknown element: " + uniformPath)));

		return serializeObjectToHttp(findModelElement(model, subSystemQualifiedName), query);
	}

	/**
	 * Loads a Simulink model at the given uniform path or throws an exception if this fails.
	 */
	private SimulinkModel loadModel(String uniformPath) throws ServiceException, StorageException {
		// The model comes from the binary element index at the same history option as the rest of
		// the request. If no model is found, the call fails with a client error and not a server
		// error.
		return new LazyModelLoader(openProjectIndex(BinaryElementIndex.class, historyAccessOption))
				.getModelByUniformPath(uniformPath)
				.orElseThrow(() -> new BadRequestException("Unknown element: " + uniformPath));
	}

	/**
	 * Loads the root model or a given subsystem/chart. To create the {@link SimulinkBlockUIData} we use the
	 * opaque-libraries option.
	 */
	private SimulinkUiDataBase findModelElement(SimulinkModel model, String qualifiedName)
			throws BadRequestException, StorageException {
		// The option is loaded on every lookup, the root case included, because every UI data
		// object built here takes its opaque-libraries predicate.
		SimulinkOpaqueLibrariesOption option = loadSimulinkOpaqueLibrariesOption();
		List<String> names = SimulinkUtils.splitSimulinkId(qualifiedName);

		// An empty name, or one that splits into no parts, selects the root model.
		if (StringUtils.isEmpty(qualifiedName) || names.isEmpty()) {
			// we return the root model elements
			return new SimulinkBlockUIData(model, this, option.getOpaqueLibrariesPatternAsPredicate());
		}

		// The first part must equal the model name, ignoring case. Any other first part is
		// rejected, because the walk below always starts at this model.
		if (!names.get(0).equalsIgnoreCase(model.getName())) {
			// The model name isn't the first name in Qualified name, so we can not load the block.
			throw new BadRequestException("Unknown model element: " + qualifiedName);
		}

		// Each further part selects a sub-block of the current one. For example, names [M, A, B]
		// visit A at i = 1 and then B at i = 2; a missing part at any step is a client error.
		SimulinkBlock block = model;
		for (int i = 1; i < names.size(); i++) {
			block = block.getSubBlockWithWhitespaceNormalization(names.get(i));
			if (block == null) {
				throw new BadRequestException("Unknown model element: " + qualifiedName);
			}
			// Once a Stateflow block is reached, the remaining names are state labels and no
			// longer block names. For example, [M, Chart, S1] calls findChart with the chart and
			// [S1], and the loop ends there.
			if (block instanceof StateflowBlock) {
				return findChart(((StateflowBlock) block).getChart(), names.subList(i + 1, names.size()));
			}
		}
		return new SimulinkBlockUIData(block, this, option.getOpaqueLibrariesPatternAsPredicate());
	}

	private SimulinkOpaqueLibrariesOption loadSimulinkOpaqueLibrariesOption() throws StorageException {
		// This index is opened with a null history option, not the request's, so the option lookup
		// does not follow the t parameter.
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		SimulinkOpaqueLibrariesOption option = ProjectOptionRegistry.getInstance()
				.getOption("<p>", "simulink.opaque-libraries", null,
						SimulinkOpaqueLibrariesOption.class, projectOptionIndex);
		// When no option is configured, a default-constructed option stands in, so callers never
		// receive null.
		if (option == null) {
			return new SimulinkOpaqueLibrariesOption();
		}
		return option;
	}

	// Descends one level for each name. Each name must label a state that is a sub-chart, and the
	// walk continues in that state's sub-viewer. An empty name list returns the given chart
	// itself.
	private static SimulinkChartUiData findChart(StateflowChart chart, List<String> names) throws BadRequestException {
		for (String name : names) {
			StateflowState state = chart.getStateByLabel(name);
			if (state != null && state.isSubChart()) {
				chart = state.getSubViewer();
			} else {
				// The message carries the whole name list and the id of the chart where the lookup
				// stopped.
				throw new BadRequestException("No state " + names + " found in " + chart.getResolvedId());
			}
		}
		return new SimulinkChartUiData(chart);
	}

	/** {@inheritDoc} */
	public String resolveModelPath(String modelName, String containedBlock) {
		try {
			SimulinkModelInfoIndex modelInfoIndex = openProjectIndex(SimulinkModelInfoIndex.class, historyAccessOption);

			List<String> uniformPaths = modelInfoIndex.getUniformPathsForBlockId(containedBlock);
			if (uniformPaths.isEmpty()) {
				return null;
			}
			if (uniformPaths.size() > 1) {
				getLogger().warn(
						"Found multiple possible candidates for lookup of block reference " + containedBlock + ": "
								+ uniformPaths);
			}

			return uniformPaths.get(0);
		} catch (StorageException e) {
			getLogger().error("Failed to access storage for reference lookup of " + containedBlock, e);
			return null;
		}
	}

	/**
	 * The hash contains the loaded {@link SimulinkOpaqueLibrariesOption}. Whenever this option has changed, we need to
	 * recalculate the response
	 */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
		// Appending an MD5 digest of the option's JSON to the base hash changes the cache key
		// whenever the opaque-libraries option changes, even if nothing else about the request
		// does.
		return super.generateContentHash(query) + Digester
				.createMD5Digest(JsonUtils.serializeToJSON(loadSimulinkOpaqueLibrariesOption()));
	}
}
