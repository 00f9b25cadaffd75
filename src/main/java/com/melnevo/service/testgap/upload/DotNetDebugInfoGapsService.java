/*
 * Lists the source paths that are in the project's "content" token element index at a given branch
 * and timestamp but have no entry in the .NET method mapping index at that same point. process
 * parses the required "t" parameter into the commit field, and getVersionInfos reads that field
 * when it opens both indexes, so process must run first. The result is plain text with one sorted
 * path per line, or a fixed message when the project has no mapping index.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns a list of all uniform paths for which no binary line-level mapping is available */
@ASolmeRioService(id = "dotnet-debug-info-gaps", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a list of all uniform paths of a project for which no binary source mapping is available for the last uploaded version.")
@ASolmeRioServiceParameterDoc(name = "t", required = true, description = "This parameter can be used to pass a "
		+ "timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
		+ "This can optionally be prefixed by the name of the branch, "
		+ "followed by a colon.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns a list of all uniform paths of a project for which no binary source mapping is available for the last uploaded version.")
public class DotNetDebugInfoGapsService extends SolmeRioServiceBase {

	/** Name under which the service called. */
	public static final String NAME = "dotnet-debug-info-gaps";

	/**
	 * Only process sets this, and getVersionInfos uses it for both index reads.
	 */
	private CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, BadRequestException {
		query.requireParameter("t");
		commit = parseCommit(query.getStringParameter("t"));

		return createTextResult(getVersionInfos());
	}

	/** Return a multi-line string of unmapped source files for the last uploaded version */
	public String getVersionInfos() throws StorageException {
		// A project without the "dot-net-method-mappings" index gets a fixed message instead of a
		// path list.
		boolean isDotNetProject = projectIndexExists("dot-net-method-mappings");
		if (!isDotNetProject) {
			return "No .NET method mappings available";
		}

		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// Copied into a new HashSet so that removeAll below has a mutable set to work on.
		HashSet<String> allUniformPaths = new HashSet<>(tokenElementIndex.getAllKeys());

		DotNetMethodMappingIndex index = openProjectIndex(DotNetMethodMappingIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// Duplicates collapse in the set, so a file with many mapped methods counts once.
		Set<String> uniformPaths = index.getAllEntries().stream().map(x -> x.getSecond().getUniformPath())
				.collect(Collectors.toSet());

		// Set difference: with content keys {A, B, C} and mapped paths {B, X}, this leaves {A, C}.
		// A mapped path that is not in the content index, such as X, has no effect.
		allUniformPaths.removeAll(uniformPaths);

		List<String> unmappedPathsSorted = CollectionUtils.asSortedUnmodifiableList(allUniformPaths);
		// Joins the paths with no trailing separator, so [A, C] becomes "A" + LINE_SEPARATOR +
		// "C". An empty set gives "" through orElse.
		return unmappedPathsSorted.stream().reduce((s1, s2) -> s1 + StringUtils.LINE_SEPARATOR + s2)
				.orElse("");
	}
}
