package com.melnevo.service.project;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Base of the services that answer for a selection of languages, given as the parameter {@link #LANGUAGES_PARAMETER}. */
public abstract class LanguageAwareServiceBase extends SolmeRioServiceBase {

	/** The parameter with the comma-separated languages (ELanguage). */
	public static final String LANGUAGES_PARAMETER = "languages";

	/** Returns the languages of the request; at least one must be given. */
	protected Set<ELanguage> parseLanguages(HttpQuery query) throws BadRequestException {
		return parseEnumList(ELanguage.class, LANGUAGES_PARAMETER, "language", true, query);
	}

	/**
	 * Returns the enum values named (ignoring case) in the comma-separated values of the parameter; throws if one is
	 * unknown, or if none is given but one must be.
	 */
	protected static <E extends Enum<E>> Set<E> parseEnumList(Class<E> enumType, String parameter, String itemName,
			boolean notEmpty, HttpQuery query) throws BadRequestException {
		Set<E> values = EnumSet.noneOf(enumType);
		List<String> names = new ArrayList<>();
		for (String parameterValue : query.getParameters().getOrDefault(parameter, new String[0])) {
			names.addAll(Arrays.asList(parameterValue.split(",")));
		}
		names.removeIf(String::isBlank);
		for (String name : names) {
			name = name.trim();
			E value = EnumUtils.valueOfIgnoreCase(enumType, name);
			if (value == null) {
				throw new BadRequestException("Unknown " + itemName + ": " + name);
			}
			values.add(value);
		}
		if (notEmpty && values.isEmpty()) {
			throw new BadRequestException("At least one " + itemName + " must be given in the parameter '" + parameter
					+ "'.");
		}
		return values;
	}
}
