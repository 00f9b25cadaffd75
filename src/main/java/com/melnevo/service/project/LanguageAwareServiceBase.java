/*
 * Gives language-aware services one parameter name and one parser that turns the comma-separated
 * languages value into a set of ELanguage constants, delegating the parsing to parseEnumList.
 */
package com.melnevo.service.project;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;

/** Base of the services that answer for a selection of languages, given as the parameter {@link #LANGUAGES_PARAMETER}. */
public abstract class LanguageAwareServiceBase extends SolmeRioServiceBase {

	/** The parameter with the comma-separated languages (ELanguage). */
	public static final String LANGUAGES_PARAMETER = "languages";

	/** Returns the languages of the request; at least one must be given. */
	protected Set<ELanguage> parseLanguages(HttpQuery query) throws BadRequestException {
		return parseEnumList(ELanguage.class, LANGUAGES_PARAMETER, "language", true, query);
	}
}
