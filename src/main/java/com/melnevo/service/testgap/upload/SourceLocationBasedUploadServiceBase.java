/*
 * Provides a shared pipeline for uploads whose reports parse into elements of type T and end up as
 * coverage import data in an external analysis session. processRequest parses every request part
 * through the subclass's parseReport and merges the results into one set. It then hands that set,
 * together with a history access option for the session commit on the default branch, to
 * doMappingAndCreateImportInfos, and inserts the one resulting import info into the session index.
 * processVersionBased is the entry point for multipart uploads, and createParameters builds the
 * version-based options those uploads run with. createImportInfo turns source locations into line
 * coverage that subclasses can use while mapping.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.eclipse.jetty.http.HttpMethod;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Base implementation for processing {@link SourceLocation}.
 */
public abstract class SourceLocationBasedUploadServiceBase<T extends Object, S extends SessionBasedExternalAnalysisServiceQueryOptions>
        extends
        SessionBasedExternalAnalysisServiceBase<S> {

	/**
	 * Runs once per session with all of its request parts, so elements from several files are
	 * mapped together.
	 */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex index,
	                              List<IExternalUploadRequestPart> parts, S parameters) throws BadRequestException, StorageException {
		// A HashSet removes elements that occur in more than one part, based on the equals and
		// hashCode of T.
		Set<T> elements = new HashSet<>();
		for (IExternalUploadRequestPart part : parts) {
			// Every part must actually be a BodyPartWrapper; any other IExternalUploadRequestPart
			// would fail this cast with a ClassCastException.
			Set<T> partElements = parseReport((BodyPartWrapper) part);
			elements.addAll(partElements);
		}

		// The access option comes from the session commit and is resolved against the default
		// branch.
		HistoryAccessOption accessOption = ExternalUploadServiceUtils.getAccessOptionForDefaultBranch(session.getCommit());
		// The whole merged set is mapped in one call, and its single result is wrapped in a
		// one-element list because the index takes a list.
		index.insertAndMergeImportInfos(session, Collections.singletonList(doMappingAndCreateImportInfos(accessOption, elements)));
	}

	/**
	 * Helper method for SourceLocation based uploads in which multiple files per source file are handled.
	 * Such as in JavaScript source map upload.
	 */
	protected void processVersionBased(S paras, MultiPart multiPart) throws StorageException {
		// Pulls the report bodies out of the multipart request; they are logged before processing.
		List<BodyPartWrapper> requestParts = ExternalUploadServiceUtils.extractReports(multiPart);
		logManager.logReports(requestParts);
		// The copy into a new list supplies the parts in the list form that the inherited process
		// call receives, together with POST and the "auto-create" argument.
		process(HttpMethod.POST, new ArrayList<>(requestParts), paras, "auto-create");
	}

	/**
	 * Parse the reports and convert the reports parsed objects
	 */
	protected abstract Set<T> parseReport(BodyPartWrapper part);


	/**
	 * Maps the given elements to import info objects.
	 */
	protected abstract ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption accessOption,
			Set<T> elements) throws StorageException;


	/**
	 * Create the parameter object used to create the external analysis session by the version.
	 */
	protected VersionBasedExternalUploadServiceQueryOptions createParameters(String version, String uploadMessage,
	                                                                         String uploadSource, UnresolvedCommitDescriptor commit) {
		// The version is logged before the options object is built.
		logManager.logParameter("version", version);
		VersionBasedExternalUploadServiceQueryOptions parameters = new VersionBasedExternalUploadServiceQueryOptions();
		parameters.setVersion(version);
		parameters.setUploadMessage(uploadMessage);
		parameters.setPartition(uploadSource);
		parameters.setCommit(commit);
		return parameters;
	}

	/**
	 * Create a new import information 
	 */
	public static ExternalAnalysisImportInfoLineCoverage createImportInfo(long timestamp, String uniformPath,
	                                                                      List<SourceLocation> locations) {
		// All covered lines of every location go into this one coverage info for the given path
		// and timestamp.
		LineCoverageInfo lineCoverageInfo = new LineCoverageInfo(timestamp, true);
		for (SourceLocation sourceLoc : locations) {
			for (int i = sourceLoc.getRegion().getStart(); i <= sourceLoc.getRegion().getEnd(); ++i) {
				// Each line is marked as partially covered, never as fully covered.
				lineCoverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
			}
		}
		
		return new ExternalAnalysisImportInfoLineCoverage(uniformPath, lineCoverageInfo);
	}
}
