/*
 * Shared steps for rule services: read one language from the "language" parameter, matching
 * case-insensitively, and build a configuration template for that language with MELNEVO as the
 * only analysis tool, backed by the global storage system.
 */
package com.melnevo.service.rules;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Base of the services on the rules (checks) of a language, given as the parameter {@link #LANGUAGE_PARAMETER}. */
public abstract class RulesServiceBase extends SolmeRioServiceBase {

	/** The parameter with the language (ELanguage). */
	/* package */ static final String LANGUAGE_PARAMETER = "language";

	/** Returns the language of the request; throws if it is missing or unknown. */
	protected static ELanguage extractLanguageFromQuery(HttpQuery query) throws BadRequestException {
		// A missing parameter is rejected here, before the name is read or matched.
		query.requireParameter(LANGUAGE_PARAMETER);
		String name = query.getStringParameter(LANGUAGE_PARAMETER);
		// Matching ignores case, so "JAVA" and "java" give the same constant; a name that matches
		// none gives null and is reported back as written.
		ELanguage language = EnumUtils.valueOfIgnoreCase(ELanguage.class, name);
		if (language == null) {
			throw new BadRequestException("Unknown language: " + name);
		}
		return language;
	}

	/** Returns the configuration template of the language, with the server's own analysis. */
	protected ConfigurationTemplate createTemplate(ELanguage language) throws InternalServiceException {
		try {
			return ConfigRegistry.getInstance().createConfigurationTemplate(EnumSet.of(language),
					EnumSet.of(EAnalysisTool.MELNEVO), getGlobalStorageSystem());
		} catch (ProjectConfigurationException e) {
			// The configuration error is a server-side failure, so it is rethrown as an internal
			// error rather than a bad request.
			throw new InternalServiceException(e);
		}
	}
}
