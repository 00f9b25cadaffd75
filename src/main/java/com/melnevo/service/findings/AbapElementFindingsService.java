/*
 * Serves findings for ABAP code, either for the whole code root or for one ABAP object found by
 * name in the path lookup index. For a single object, the last path segment becomes a file name,
 * and function groups get "SAPL" after any namespace. That name is looked up and filtered to paths
 * that parse as the requested object type. The found path, or for function groups its parent
 * folder, then goes to the base class's shared filtering and pagination.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.findings.options.FindingSortOptions;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * ABAP element findings services.
 */
@Path("api/projects/{project}/findings/abap")
public class AbapElementFindingsService extends ElementFindingsServiceBase implements IAbapElementFindingsServiceApi {

	/**
	 * Group 1 is an optional namespace enclosed in exclamation marks and group 2 is the rest:
	 * "!NS!FOO" gives "!NS!" and "FOO", while "FOO" leaves group 1 null.
	 */
	private static final Pattern NAMESPACED_OBJECT_PATTERN = Pattern.compile("(![^!]+!)?(.*)");

	@Override
	public FindingsWithCount getAbapFindings(FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions, FindingsPaginationOptions paginationOptions)
			throws ServiceException, StorageException {

		// Queries the code root recursively, so findings of all files below it are included.
		return super.retrieveFindingsAndApplyFilters(UniformPath.codeRoot(), true, findingsFilterSettings,
				sortOptions,
				paginationOptions, false);
	}

	@Override
	public FindingsWithCount getAbapFindings(EAbapObjectType objectType, UniformPath sourceObject,
			FindingsFilterSettings findingsFilterSettings, FindingSortOptions sortOptions,
			FindingsPaginationOptions paginationOptions)
			throws ServiceException, StorageException {
		String abapFileName = sourceObject.getLastSegment();
		if (objectType == EAbapObjectType.FUGR) {
			// Function group source files are prefixed by 'SAPL', placed after an optional !namespace!
			Matcher matcher = NAMESPACED_OBJECT_PATTERN.matcher(abapFileName);
			// Both groups may match empty text, so find() succeeds for any name, including an
			// empty one.
			CCSMAssert.isTrue(matcher.find(), "The namespace pattern did not apply to the name " + abapFileName);
			// A null group 1 becomes empty: "FOO" turns into "SAPLFOO" and "!NS!FOO" into
			// "!NS!SAPLFOO".
			abapFileName = StringUtils.emptyIfNull(matcher.group(1)) + "SAPL" + matcher.group(2);
		}

		// The history option follows the commit in the filter settings, so the lookup sees the
		// index as of that commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(findingsFilterSettings.getCommit());

		List<String> paths = lookupAbapObject(historyAccessOption, abapFileName);
		// If several paths match the type, any one of them is taken; if none match, or the lookup
		// returned nothing, the request fails with HTTP 404.
		UniformPath uniformPath = paths.stream().filter(path -> isOfType(path, objectType)).findAny()
				.map(UniformPathCompatibilityUtil::convert).orElseThrow(() -> new NotFoundException("Source object not found."));

		boolean recursive = false;
		if (objectType == EAbapObjectType.FUGR) {
			// Fugr source code is in an Includes folder below the fugr file
			// -> query with the parent folder and do a recursive lookup
			uniformPath = uniformPath.getParent();
			recursive = true;
		}
		return super.retrieveFindingsAndApplyFilters(uniformPath, recursive, findingsFilterSettings, sortOptions,
				paginationOptions, false);
	}

	/**
	 * Looks up the provided ABAP object name in the path lookup index. Returns a list of paths.
	 */
	private List<String> lookupAbapObject(HistoryAccessOption historyAccessOption, String objectName)
			throws StorageException {
		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);

		Optional<Pair<String, List<String>>> result = lookupIndex.lookupPath(objectName + ".abap");

		// An exact hit on the name plus ".abap" returns the list of paths held as the pair's
		// second element.
		if (result.isPresent()) {
			return result.get().getSecond();
		} else {
			// Fall back to a suffix lookup
			return lookupIndex.lookupSuffix(objectName + ").abap");
		}
	}

	/**
	 * Returns false if the uniformPath is not parsable or it's not of the supplied type.
	 */
	private boolean isOfType(String uniformPath, EAbapObjectType objType) {
		ParsedAbapElementPath parsedPath;
		try {
			parsedPath = new ParsedAbapElementPath(uniformPath, false);
		} catch (SolmeRioException e) {
			getLogger().error(e.getMessage());
			// Unparsable paths are logged and treated as non-matching, so the filter drops them
			// instead of failing the request.
			return false;
		}
		return parsedPath.getElementName().getObjectType() == objType;
	}

}
