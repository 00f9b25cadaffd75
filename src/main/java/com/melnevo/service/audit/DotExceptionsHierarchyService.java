/*
 * Serves the exception inheritance hierarchies of a project, one for each configured language,
 * either as Graphviz DOT text or as SVG. process reads the languages through the base class first,
 * because that call also stores the storage system and history option that the later index lookups
 * use. processLanguage turns each language into DOT text: it finds the language support, pulls the
 * edges from the findings and exports them. When isdot is false, each DOT text is then rendered to
 * SVG through a temporary file.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeEdge;
import com.melnevo.service.audit.exceptions_hierarchy.ExporterExceptionsDot;
import com.melnevo.service.audit.exceptions_hierarchy.ILanguageSpecificExceptionSupport;
import com.melnevo.service.audit.exceptions_hierarchy.LanguageSpecificExceptionSupportFactory;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.solmerio.engine.core.driver.error.EnvironmentException;
import org.solmerio.engine.core.driver.instance.TempFileFactory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** A service returning the hierarchies of custom exceptions of a project */
@ASolmeRioService(id = "exceptions-hierarchy-dot", scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns hierarchies of custom exceptions.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Hierarchies of exceptions.", description = "Returns hierarchies of exceptions.")
@ASolmeRioServiceParameterDoc(name = "isdot", methods = EHttpMethod.GET, description = "Whether a DOT format is expected.", required = true)
public class DotExceptionsHierarchyService extends ExceptionsHierarchyServiceBase {

	/**
	 * Name of the parameter indicating whether the DOT format is expected.
	 */
	public static final String NAME_GRAPHVIZ_FORMAT = "isdot";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The permission check runs before any index is opened.
		getPermissions().checkReadCurrentProject();
		// True returns the DOT texts as they are; false renders each one to SVG.
		boolean isDotFormatRequired = query.getBooleanParameter(NAME_GRAPHVIZ_FORMAT);
		// This must come before processLanguage, because it sets the storageSystem and
		// historyOption fields that the edge lookup reads.
		Set<ELanguage> projectLanguages = getProjectLanguages(query);
		ArrayList<String> hierarchies = new ArrayList<>();

		for (ELanguage language : projectLanguages) {
			// If the language is not implemented, an empty string gets returned
			String hierarchyForLanguage = processLanguage(language);
			// Empty strings for unsupported languages are kept, so the DOT result holds exactly
			// one entry per project language, in the set's iteration order.
			hierarchies.add(hierarchyForLanguage);
		}

		ArrayList<String> svgHierarchies = new ArrayList<>();
		if (isDotFormatRequired) {
			return serializeObjectToHttp(hierarchies, query);
		} else {
			for (String dotHierarchy : hierarchies) {
				// A failed rendering gives an empty optional and is left out, so the SVG list can
				// be shorter than the language list and its positions no longer match languages
				// one to one.
				Optional<String> svgHierarchy = convertDotToSvg(dotHierarchy);
				svgHierarchy.ifPresent(svgHierarchies::add);
			}

		}

		return serializeObjectToHttp(svgHierarchies, query);
	}

	/**
	 * Transforms a .dot to an SVG hierarchy
	 *
	 * @return Empty optional if an exception occurs.
	 */
	private Optional<String> convertDotToSvg(String hierarchyForLanguage) {
		try {
			// A new factory on each call places the SVG file in the system temporary directory.
			TempFileFactory tempFactory = new TempFileFactory(FileSystemUtils.getTmpDir());
			File svgFile = tempFactory.getTempFile("exceptions", "svg");

			GraphvizGenerator graphvizGenerator = new GraphvizGenerator();
			graphvizGenerator.generateFile(hierarchyForLanguage, svgFile, EGraphvizOutputFormat.SVG);

			// Reading the file back through the XML parser and printer gives the SVG as a
			// formatted string.
			String svgString = XMLUtils.print(XMLUtils.parse(svgFile));
			// The temporary file is removed once its content is held in memory.
			svgFile.delete();
			return Optional.of(svgString);
		} catch (GraphvizException | IOException | TransformerException | SAXException | EnvironmentException e) {
			// Each of the five caught failure types is logged with its cause and turned into an
			// empty result, so the request does not fail.
			getLogger().error("DOT exception while printing the exception hierarchy ", e);
			return Optional.empty();
		}
	}

	// Returns the DOT text for one language, or an empty string when the factory has no support
	// for that language.
	private String processLanguage(ELanguage language) throws StorageException {
		Optional<ILanguageSpecificExceptionSupport> languageSupport = LanguageSpecificExceptionSupportFactory
				.getForLanguage(language);
		if (!languageSupport.isPresent()) {
			getLogger().warn("Exception hierarchy analysis is not implemented for language " + language.getReadableName());
			return "";
		}

		// The exporter is built with the language-specific support that the factory found.
		ExporterExceptionsDot dotExceptionExporter = new ExporterExceptionsDot(languageSupport.get());
		// The edges come from this language's custom exception findings, read with the history
		// option set in getProjectLanguages.
		List<ExceptionsTreeEdge> edges = this.getExceptionTreeEdgesFromProject(language);
		return dotExceptionExporter.exportExceptionsHierarchy(edges);
	}
}
