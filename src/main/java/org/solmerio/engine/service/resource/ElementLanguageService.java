/*
 * Reports the language of a single element given by uniform path. The cleaned path is first
 * resolved through the architecture-metrics mapping index. The resolved path then selects a
 * content index, opened at the query's history point, from which the element's TokenElementInfo is
 * read. If resolution yields nothing or no element is stored, a null value is serialized instead
 * of an error.
 */
package org.solmerio.engine.service.resource;

import java.util.Optional;

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the language of an element
 */
@ASolmeRioService(id = "element-language/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the language of an element.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns the language of the element for the uniform path given after the slash as ELanguage. Returns null for non-existing elements.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and results for "
				+ "all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp "
				+ "giving the time (in milliseconds since 1970) for which the data should be provided. This can "
				+ "optionally be prefixed by the name of the branch, followed by a colon.") })
public class ElementLanguageService extends AnalysisAwareQueryBasedCachingService {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before either index is opened, so index access happens only after the read check on
		// the current project.
		getPermissions().checkReadCurrentProject();

		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// Computed once and shared by both index openings, so the path mapping and the content
		// lookup read the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// An empty Optional skips the content lookup entirely and leads straight to the null
		// response.
		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		if (resolvedPath.isPresent()) {
			// The resolved path selects which content index to open and is also the lookup key.
			TokenElementInfo element = ResourceServiceUtils
					.openContentIndex(resolvedPath.get(), historyAccessOption, getProjectStorageSystem())
					.getValue(resolvedPath.get());
			// The content index may hold no entry for the resolved path; in that case control
			// falls through to the null response.
			if (element != null) {
				return serializeObjectToHttp(element.getLanguage(), query);
			}
		}
		// Reached both when resolution fails and when no element is stored, so the response does
		// not tell these two cases apart.
		return serializeObjectToHttp(null, query);
	}
}
