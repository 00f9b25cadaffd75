package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to retrieve copyright licenses found in source files.
 */
@Path("api/projects/{project}/licenses")
public class LicenseService extends ApiBase {

	/** rest parameter name for customer license */
	public static final String CUSTOMER_LICENSE = "customer-license";

	/** rest parameter description for customer license */
	public static final String CUSTOMER_LICENSE_DESCRIPTION = "The list of customer licenses that should be compared "
			+ "against. Comparison is case sensitive. "
			+ "Licenses are separated by commas.";

	/** Returns all licenses whose comment contains none of the customer licenses, sorted. */
	@GET
	@RequiresNoPermission
	@Operation(
			summary = "Get licenses",
			description = "Service to retrieve all licenses sorted by criticality",
			tags = "License")
	public List<LicenseInfoElement> getLicenses(@Parameter(description = CUSTOMER_LICENSE_DESCRIPTION) @QueryParam(CUSTOMER_LICENSE) List<String> customerLicensesList,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// The t parameter selects the commit, and the index is read at that point in history.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		CopyrightLicenseIndex index = this.openProjectIndex(CopyrightLicenseIndex.class, historyOption);

		// Ignore empty license entries
		Set<String> customerLicenses = new HashSet<>(customerLicensesList);
		// Turning the list into a set also drops duplicate names before the comparison.
		customerLicenses.remove("");

		// Only the values are used; extractSecondList discards the entries' keys.
		PairList<String, LicenseInfoElement> pairList = index.getAllEntries();
		List<LicenseInfoElement> result = new ArrayList<>();

		for (LicenseInfoElement licenseInfoElement : pairList.extractSecondList()) {
			// An entry stays in the result only when its comment contains none of the customer
			// licenses.
			if (!StringUtils.containsOneOf(licenseInfoElement.getComment(), customerLicenses)) {
				result.add(licenseInfoElement);
			}
		}
		// Sorts by the natural ordering of LicenseInfoElement.
		Collections.sort(result);
		return result;
	}
}
