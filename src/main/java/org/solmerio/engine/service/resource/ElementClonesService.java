/*
 * Answers a project-scoped query for the clones recorded for one uniform path or, when the
 * recursive parameter is true, for that path and everything below it. The request target is
 * cleaned and its trailing slash stripped. The clone list index is then opened at the history
 * point derived from the query. The collected CloneInfo lists are serialized into the HTTP result.
 * The project read-permission check comes before any index is opened.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.code_clones.CloneListIndex;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service to return clones for a given element or a sub tree.
 */
@ASolmeRioService(id = "clones/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the list of clones for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CloneInfo>", description = "Returns the clones for the element provided after the slash. For recursive queries, these are all clones found in the sub-tree.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and results for "
				+ "all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp "
				+ "giving the time (in milliseconds since 1970) for which the data should be provided. This can "
				+ "optionally be prefixed by the name of the branch, followed by a colon.") })
public class ElementClonesService extends AnalysisAwareQueryBasedCachingService {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Placed before any index is opened, so the lookups below run only after the read check on
		// the current project.
		getPermissions().checkReadCurrentProject();

		// Stripping the trailing slash makes "a/b/" and "a/b" the same key. If this yields an
		// empty string, the recursive filter below treats it as the root and keeps every entry.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		CloneListIndex index = openProjectIndex(CloneListIndex.class, determineHistoryOption(query));
		boolean recursive = query.getBooleanParameter("recursive");

		if (!recursive) {
			// A path with no entry yields an empty list instead of null, so the serialized result
			// is always a list.
			return serializeObjectToHttp(Optional.ofNullable(index.getValue(uniformPath)).orElseGet(ArrayList::new),
					query);
		}

		// The recursive case matches keys by string prefix, so every entry whose path is uniformPath
		// or lies below it contributes.
		PairList<String, ArrayList<CloneInfo>> classes = index.getEntriesStartingWith(uniformPath);
		List<CloneInfo> result = new ArrayList<>();
		for (int i = 0; i < classes.size(); i++) {
			String path = classes.getFirst(i);
			// The prefix lookup also returns siblings that only share leading characters. For
			// uniformPath "src/a", the key "src/ab/X" starts with "src/a" but is neither equal to
			// it nor begins with "src/a/", so it is skipped, while "src/a/X" is kept.
			if (!uniformPath.isEmpty() && !path.equals(uniformPath) && !path.startsWith(uniformPath + "/")) {
				continue;
			}
			// The raw Collection cast lets the stored list be added to a List<CloneInfo>. Lists
			// from all matching paths are concatenated in the order the prefix lookup returned
			// them, and duplicates are not removed.
			result.addAll((Collection) classes.getSecond(i));
		}

		return serializeObjectToHttp(result, query);
	}
}
