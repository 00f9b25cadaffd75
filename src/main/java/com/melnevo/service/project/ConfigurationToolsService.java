package com.melnevo.service.project;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the available {@link EAnalysisTool}s for the requested set of languages.
 */
@ASolmeRioService(id = "config-tools", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the possible tools to select for given languages.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<EAnalysisTool>", description = "Returns the available tools based on the languages provided.")
public class ConfigurationToolsService extends LanguageAwareServiceBase {

	/** Invoked by the dispatcher servlet. */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		Set<ELanguage> languages = parseLanguages(query);

		// An EnumSet keeps the result in the declaration order of EAnalysisTool, independent of
		// the request.
		Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

		for (EAnalysisTool tool : EAnalysisTool.values()) {
			// A tool is offered if it is available and supports at least one requested language.
			// An empty language set therefore depends only on what isAvailableAndSupportsOneOf
			// returns for it.
			if (tool.isAvailableAndSupportsOneOf(languages)) {
				tools.add(tool);
			}
		}

		// Melnevo itself is never offered as a selectable tool
		tools.remove(EAnalysisTool.MELNEVO);

		// ABAP linter is only offered when its feature toggle is enabled
		if (!EFeatureToggle.ENABLE_ABAP_LINT.isEnabled()) {
			tools.remove(EAnalysisTool.ABAPLINT);
		}

		return serializeObjectToHttp(tools, query);
	}
}
