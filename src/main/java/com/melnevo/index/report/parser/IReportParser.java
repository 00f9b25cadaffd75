package com.melnevo.index.report.parser;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/** A parser of the external reports of one format: it turns a report into import infos of the project's files. */
public interface IReportParser {

	/** Sets the indexes of the project that the parser resolves the report's files and types against. */
	void init(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			PathLookupIndex pathLookupIndex, TypeIndex typeIndex, ExternalFindingsGroupDescriptionIndex descriptionIndex);

	/** Throws unless the analysis profile enables what the reports of the format need. */
	void checkEnabledAnalysesAndTools(AnalysisProfile profile, String project) throws PreconditionFailedException;

	/** Parses the report. */
	ExternalAnalysisImportInfos parseReport(String report) throws ReportParserException, StorageException;
}
