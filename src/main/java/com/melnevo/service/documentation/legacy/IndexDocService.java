package com.melnevo.service.documentation.legacy;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.LanguageProperties;
import eu.cqse.check.framework.scanner.ScannerUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.DirectoryOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/** Index documentation */
@Path("indexdoc.html")
public class IndexDocService extends LegacyDocServiceBase {

	/** Bundle collections, where source files are searched for. */
	@QueryParam("bc")
	@Parameter(description = "Paths to the bundle collections used for source lookup. If none are provided," +
			" or the source code for an index is not found in the provided bundles, no documentation for the index will be " +
			"included.")
	/* package */ List<String> bundleCollections;

	/** Returns the HTML page documenting all indexes in use. */
	@GET
	@Produces(MediaType.TEXT_HTML)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Provides a readable documentation of the used indexes.",
			description = "Returns a HTML page explaining all indexes in use. This requires a source distribution, if " +
					"documentation of the indexes should be included.")
	public String getPage() {
		return generateHtml();
	}

	/** {@inheritDoc} */
	@Override
	protected String getTitle() {
		return "Index Documentation";
	}

	/**
	 * This Method retrieves documentation information for the global indexes and
	 * the indexes of all projects provided by the {@link ProjectIndex} and then
	 * inserts it into the document accordingly.
	 * 
	 * @param writer The writer used to write the document.
	 */
	@Override
	protected void addBody(HTMLWriter writer) {
		try {
			writer.addClosedTextElement(EHTMLElement.H1, "Global indexes");
			// Global indexes come first, then one section per project.
			writeStoreDocumentation(getGlobalStorageSystem(), bundleCollections, writer);

			ProjectIndex index = openGlobalIndex(ProjectIndex.class, null);

			List<String> projectIds = index.getAllKeys();

			if (projectIds.isEmpty()) {
				writer.addClosedTextElement(EHTMLElement.H1,
						"No projects found! Please add a project to get information on local indexes.");
			} else {
				for (String id : projectIds) {
					writer.addClosedTextElement(EHTMLElement.H1, "Project indexes for " + id);
					writeStoreDocumentation(getServiceInfo().getIndexLayer().openProjectStorageSystem(id), bundleCollections,
							writer);
				}
			}
		} catch (StorageException e) {
			// Storage failures end the request with 500; markup written so far is discarded
			// because the page is only returned once it is complete.
			throw new InternalServerErrorException(e);
		}
	}

	/** Write documentation for storage system */
	private static void writeStoreDocumentation(SchemaAwareStorageSystem store,
			List<String> bundleCollections,
			HTMLWriter writer) {
		
		IndexSchema schema = store.getSchema();
		
		// Sorting keeps the entry order stable between calls.
		for (String name : CollectionUtils.sort(schema.getEntryNames())) {
			writer.addClosedTextElement(EHTMLElement.H2, name);

			writer.openElement(EHTMLElement.UL);
			SchemaEntry entry = schema.getEntry(name);
			writer.addClosedTextElement(EHTMLElement.LI, "Class: " + entry.getIndexClass());
			for (EStorageOption option : entry.getStorageOptions()) {
				writer.addClosedTextElement(EHTMLElement.LI, option.name());
			}
			writer.closeElement(EHTMLElement.UL);
			
			// This text is taken from the source file, not from the schema.
			writer.addClosedTextElement(EHTMLElement.P,
					extractSourceDoc(entry.getIndexClass(), bundleCollections.toArray(new String[0])));
		}
	}

	/**
	 * Extracts the header comment from the source file of the given class. The
	 * other parameters are used to indicate where to search for the source file.
	 * 
	 * @param indexClass                 identifier for Java class
	 * @param bundleCollectionLocations - the bundle collection directories that
	 *                                  contain the source code
	 */
	private static String extractSourceDoc(String indexClass, String[] bundleCollectionLocations) {
		// The suffix mirrors the package path, so class "a.b.C" is looked up as "src/a/b/C.java"
		// below each plugin directory.
		String fileSuffix = "src/" + indexClass.replace('.', '/') + ".java";
		// Collections are tried in the given order and the first readable file wins; with no
		// collections the loop is skipped and the fallback text is returned.
		for (String bcLocation : bundleCollectionLocations) {
			File bundleCollectionDir = new File(bcLocation);
			// One bad path fails the whole page with 404 instead of being skipped.
			if (!bundleCollectionDir.isDirectory()) {
				throw new NotFoundException("Not a directory: " + bcLocation);
			}
			// Only direct subdirectories are treated as plugins, and their order is whatever the
			// file system lists.
			for (File plugin : bundleCollectionDir.listFiles(new DirectoryOnlyFilter())) {
				File indexClassFile = new File(plugin, fileSuffix);
				if (indexClassFile.canRead()) {
					return extractHeaderComment(indexClassFile);
				}
			}
		}
		return "No source code found!";
	}

	/**
	 * Reads the provided file and extracts the first documentation comment,
	 * without lines starting with '@'. This comment is assumed to be the living
	 * documentation.
	 */
	private static String extractHeaderComment(File indexClassFile) {
		String fileContent;
		try {
			fileContent = FileSystemUtils.readFile(indexClassFile);
		} catch (IOException e) {
			// A read failure becomes text on the page so the other indexes are still documented.
			return "I/O error: " + e.getMessage();
		}

		List<IToken> tokens = ScannerUtils.getTokens(fileContent, ELanguage.JAVA);
		// Only the first documentation comment in the file is used, wherever it appears.
		for (IToken token : tokens) {
			if (token.getType().equals(ETokenType.DOCUMENTATION_COMMENT)) {
				String commentContent = LanguageProperties.of(ELanguage.JAVA).getCommentContent(token.getText());
				List<String> commentLines = StringUtils.splitLinesAsList(commentContent);
				// Drops tag lines such as "@param"; a tag's continuation lines are kept because
				// they don't start with '@'.
				commentLines = CollectionUtils.filter(commentLines, separatedLine -> !separatedLine.trim().startsWith("@"));
				return StringUtils.concat(commentLines);
			}
		}

		return "No documentation found!";
	}

}
