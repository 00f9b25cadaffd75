/*
 * process checks the HTTP method, then the read permission on the current project, then reads the
 * commit strings, turns them into commits and serializes the index entries for them as the
 * response. Subclasses only supply the index. Reading the commits is public and static, so other
 * services can read commits from a request the same way.
 */
package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.ICommitAssociationIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Base class of the services that return the entries an index stores for given commits: with GET
 * the commits follow the slash, separated by commas; with PUT the body is a JSON list of commits.
 * The result holds one entry per commit, in request order, null where the index has none.
 */
public abstract class CommitAssociationIndexQueryServiceBase<T> extends SolmeRioServiceBase {

	/** Returns the index that is queried. */
	protected abstract ICommitAssociationIndex<T> getIndex() throws StorageException;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);
		getPermissions().checkReadCurrentProject();
		List<String> commits = getCommitStringsFromQuery(query);
		return serializeObjectToHttp(getIndex().getEntries(parseCommits(commits)), query);
	}

	/**
	 * Returns the commits of the request as strings: the comma separated list after the slash for
	 * GET, else the JSON list of strings in the body (400 if it is no such list).
	 */
	public static List<String> getCommitStringsFromQuery(HttpQuery query) throws BadRequestException {
		if (query.getMethod() == EHttpMethod.GET) {
			List<String> commits = new ArrayList<>();
			// A target of " a, b,,c " yields [a, b, c]: blank pieces are dropped and the rest are
			// trimmed, and an empty target gives an empty list.
			for (String commit : query.getTarget().split(",")) {
				if (!commit.isBlank()) {
					commits.add(commit.trim());
				}
			}
			return commits;
		}
		try {
			String[] commits = JsonUtils.deserializeFromJson(query.getContent(), String[].class);
			// A body holding the JSON literal null deserializes to null instead of failing, so it
			// is rejected here as well.
			if (commits == null) {
				throw new BadRequestException("The body must be a JSON list of commits.");
			}
			// Arrays.asList gives a fixed-size list backed by the array; entries are kept as sent,
			// neither trimmed nor filtered for blanks.
			return Arrays.asList(commits);
		} catch (SolmeRioException e) {
			throw new BadRequestException("The body must be a JSON list of commits: " + e.getMessage(), e);
		}
	}
}
