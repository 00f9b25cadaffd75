/*
 * Holds the state shared by the generic upload parsers: the indexes set by init and one infos
 * collection that every parse call adds to. findFile maps an uploaded path to a project file,
 * first by its exact key and then by the best matching uniform path. check turns a failed
 * condition into a ReportParserException. init must run before findFile or the description index
 * is used.
 */
package com.melnevo.index.report.generic;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.util.Optional;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

import com.melnevo.index.report.parser.ReportParserException;

/**
 * Base of the parsers of the generic (JSON) upload formats: they resolve the uploaded paths against the files of the
 * project at the upload commit and collect the parsed data as import infos.
 */
public abstract class GenericReportParserBase {

	/** The text of the files. */
	protected TokenElementIndex tokenElementIndex;

	/** The uniform paths of the files. */
	protected PathLookupIndex pathLookupIndex;

	/** The external findings descriptions and groups. */
	protected ExternalFindingsGroupDescriptionIndex descriptionIndex;

	/** The parsed data. */
	protected final ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

	/** Sets the indexes the parser reads; the binary elements and types are not needed by the generic formats. */
	public void init(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			PathLookupIndex pathLookupIndex, TypeIndex typeIndex, ExternalFindingsGroupDescriptionIndex descriptionIndex) {
		// The binary element and type indexes are accepted but not kept.
		this.tokenElementIndex = tokenElementIndex;
		this.pathLookupIndex = pathLookupIndex;
		this.descriptionIndex = descriptionIndex;
	}

	/** Returns the parsed data. */
	public ExternalAnalysisImportInfos getInfos() {
		// Returns the live collection, which keeps growing across parse calls on the same parser.
		return infos;
	}

	/** Returns the file of the project that the uploaded path names, if there is one. */
	protected Optional<TokenElementInfo> findFile(String path) throws StorageException {
		// The uploaded path is tried first as an exact key of the token elements.
		TokenElementInfo file = tokenElementIndex.getValue(path);
		if (file != null) {
			return Optional.of(file);
		}
		// Only then is the best matching uniform path looked up. If that path has no token
		// element, the result is empty.
		Optional<String> uniformPath = pathLookupIndex.lookupBestPath(path);
		if (uniformPath.isPresent()) {
			return Optional.ofNullable(tokenElementIndex.getValue(uniformPath.get()));
		}
		return Optional.empty();
	}

	/** Throws a {@link ReportParserException} with the message if the condition does not hold. */
	protected static void check(boolean condition, String message) throws ReportParserException {
		if (!condition) {
			throw new ReportParserException(message);
		}
	}
}
