package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Interface for getting {@link FindingsSummaryServiceBase}.
 */
public interface IFindingsSummaryServiceApi {

	/** Get count of all findings grouped per each finding category. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get summaries for all findings",
			description = "Gets the list of finding summaries for an element or a resource sub-tree.",
			tags = "Findings",
			responses = {
					@ApiResponse(responseCode = "400",
							description = IElementFindingsServiceApi.BAD_REQUEST_DESCRIPTION)
			}
	)
	List<FindingsSummaryCategoryInfo> getFindingsSummary(
			@QueryParam("uniform-path") @DefaultValue("") UniformPath uniformPath,
			@BeanParam FindingsFilterSettings filterSettings,
			@QueryParam("report-categories-without-findings") @Parameter(description =
					"Whether finding categories without findings will be included.")
			boolean reportCategoriesWithoutFindings
	) throws StorageException;

}
