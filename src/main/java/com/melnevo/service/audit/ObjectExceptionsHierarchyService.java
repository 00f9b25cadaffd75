/*
 * Builds exception hierarchies for each language used in the project and returns them as one
 * serialized object. process checks read access, then asks for the project's languages and builds
 * a list of exception trees for each one. For each language, the language-specific support from
 * the factory drives an ExceptionsTreeManager, which assembles the trees from that language's
 * exception edges in the project. The result is a list of lists, with one inner list per language.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTree;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeEdge;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeManager;
import com.melnevo.service.audit.exceptions_hierarchy.ILanguageSpecificExceptionSupport;
import com.melnevo.service.audit.exceptions_hierarchy.LanguageSpecificExceptionSupportFactory;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * This service provides information about custom exceptions and their upper and base exceptions.
 *
 * It transmits the hierarchies as serialized objects.
 */
@ASolmeRioService(id = "exceptions-hierarchy-object", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns hierarchies of custom exceptions as Object.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Hierarchies of exceptions as Object.", description = "Returns hierarchies of exceptions.")
public class ObjectExceptionsHierarchyService extends ExceptionsHierarchyServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Read access to the current project is checked before any hierarchy is computed.
		getPermissions().checkReadCurrentProject();

		// The outer list gets one entry per project language, in the order getProjectLanguages
		// yields them. A language without support still adds an empty inner list, so the positions
		// stay aligned with the languages.
		List<List<ExceptionsTree>> hierarchies = new ArrayList<>();
		for (ELanguage language : getProjectLanguages(query)) {
			List<ExceptionsTree> hierarchy = getExceptionsHierarchyTree(language);
			hierarchies.add(hierarchy);
		}

		return serializeObjectToHttp(hierarchies, query);
	}

	/**
	 * Builds the trees for one language by turning the project's edges for that language into
	 * trees. A language the factory does not cover is logged as a warning and yields an empty
	 * list, so the request does not fail.
	 */
	private List<ExceptionsTree> getExceptionsHierarchyTree(ELanguage language) throws StorageException {
		Optional<ILanguageSpecificExceptionSupport> languageSupport = LanguageSpecificExceptionSupportFactory
				.getForLanguage(language);
		if (!languageSupport.isPresent()) {
			getLogger().warn(
					"Exception hierarchy analysis is not implemented for language " + language.getReadableName());
			return new ArrayList<>();
		}
		ExceptionsTreeManager exceptionsTreeManager = new ExceptionsTreeManager(languageSupport.get());

		List<ExceptionsTreeEdge> exceptionEdgesFromProject = getExceptionTreeEdgesFromProject(language);
		return exceptionsTreeManager.createExceptionsTree(exceptionEdgesFromProject);
	}

}
