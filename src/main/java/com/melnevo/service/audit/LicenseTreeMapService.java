package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * A service that is used to build a treemap for copyright licenses violations in the code files belonged to the source
 * folder identified by the given target path.
 */
@ASolmeRioService(id = "copyright-license-treemap", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
		// loadTreemapParameters reads this value through LicenseService.CUSTOMER_LICENSE, which
		// has the same name.
		@ASolmeRioServiceParameterDoc(name = "customer-license", methods = EHttpMethod.GET, description = "The list of customer licenses that should be compared "
				+ "against. Comparison is case sensitive. "
				+ "Licenses are separated by commas.", required = true),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp "
				+ "giving the time (in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, followed by a colon.") })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap "
		+ "showing results from copyright license analysis.", returnValue = "TreeMapNode|String")
public class LicenseTreeMapService extends AnalysisAwareQueryBasedCachingService {

	// Filled by loadTreemapParameters on each request and passed to the builder.
	private Set<String> customerLicenses;
	private LicenseTreeMapBuilder licenseTreeMapBuilder;
	// Set by loadTreemapParameters; supplies the include and exclude patterns, metric indexes,
	// default color value and base color.
	private TreeMapRequestOptions treemapRequestOptions;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		// After cleaning, a trailing '/' is stripped, so a target of 'src/' addresses 'src'.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// Must run before the builder is created, because it fills customerLicenses and
		// treemapRequestOptions.
		loadTreemapParameters(query);

		CopyrightLicenseIndex licenseIndex = openProjectIndex(CopyrightLicenseIndex.class, historyAccessOption);

		// The metric index and schema are opened for the cleaned path, while loadTreemapParameters
		// takes its schema for the raw target.
		licenseTreeMapBuilder = new LicenseTreeMapBuilder(
				treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccessOption),
				ResourceServiceUtils.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()),
				treemapRequestOptions.areaMetricIndex,
				treemapRequestOptions.colorMetricIndex,
				treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor,
				customerLicenses,
				licenseIndex);

		try {
			FilteredTreeMapWrapper result = licenseTreeMapBuilder.getWrapper(uniformPath);
			// The treemap is laid out for the dimension taken from the query before it is
			// serialized.
			new MixedTreeMapAlgorithm().layout(result.getTreemap(), TreeMapServiceBase.getDimension(query));
			return serializeObjectToHttp(result, query);
		} catch (TreeMapBuilderException e) {
			// Builder failures become an internal service error that keeps the original cause.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
	}

	private void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// Uses query.getTarget() as given, without the cleaning that process applies.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(query.getTarget(),
				getProjectStorageSystem());

		List<String> customerLicensesList = query.getStringListParameter(LicenseService.CUSTOMER_LICENSE);

		customerLicenses = new HashSet<>();
		// If the parameter yields null, the set stays empty.
		if (customerLicensesList != null) {
			customerLicenses = new HashSet<>(customerLicensesList);
		}
		// Empty names are dropped, as in LicenseService.
		customerLicenses.remove("");

		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema, false);
	}
}
