/*
 * Exposes a GET endpoint under api/file-summary that callers with the audit perspective permission
 * can use. It returns the pair list from FileSummary.getAllLocSorted for a folder path and a set
 * of include and exclude patterns. The patterns are normalized before FileSummary is built: empty
 * entries are dropped and the rest are trimmed. An empty path returns an empty result straight
 * away. IOException and SolmeRioException raised while building or querying the summary propagate
 * to the caller.
 */
package com.melnevo.service.audit.file_summary;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Rest interface used to retrieve the file summary for a given folder on the local file system.
 */
@Path("api/file-summary")
public class FileSummaryService extends ApiBase {

	/**
	 * Retrieves the file summary for a given folder on the local file system.
	 * 
	 * @param path     The path to a folder in the local file system for which the summary is created.
	 * @param includes Included files of summary, given as an ant pattern. Matching is case insensitive.
	 * @param excludes Excluded files of summary, given as an ant pattern. Matching is
	 *                 case insensitive.
	 */
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Operation(summary = "Get file summary", description = "Retrieves the file summary showing the different file types in a given folder on the local file system along with the corresponding number of lines of code.", tags = "Audit")
	public PairList<String, Integer> getFileSummary(
			@Parameter(description = "The path to a folder in the local file system for which the summary is created.") @QueryParam("path") String path,
			@Parameter(description = "Included files of summary, given as ant pattern. Matching is case insensitive.") @QueryParam("includes") List<String> includes,
			@Parameter(description = "Excluded files of summary, given as ant pattern. Matching is case insensitive.") @QueryParam("excludes") List<String> excludes)
			throws IOException, SolmeRioException {
		// This short-circuits before FileSummary is constructed, so nothing is read for an empty
		// path.
		if (StringUtils.isEmpty(path)) {
			return new PairList<>();
		}
		// Both pattern lists go through the same normalization, so "*.java" and " *.java " match
		// the same files.
		FileSummary fileSummary = new FileSummary(path, removeSpaces(includes), removeSpaces(excludes));
		return fileSummary.getAllLocSorted();
	}

	private static List<String> removeSpaces(List<String> strings) {
		// The filter runs before the trim. For example, [" *.java ", ""] becomes ["*.java"]: the
		// empty entry is dropped and the other is trimmed.
		return CollectionUtils.filterAndMap(strings, s -> !StringUtils.isEmpty(s), String::trim);
	}
}
