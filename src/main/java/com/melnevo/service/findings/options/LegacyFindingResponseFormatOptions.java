package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.EFindingsExportFormat;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.QueryParam;

/** Allows fine-tuning the response format of findings. */
@SuppressWarnings("unused")
public class LegacyFindingResponseFormatOptions {

	/**
	 * parameter name for {@link #exportFormat}.
	 */
	public static final String EXPORT_FORMAT_PARAMETER_NAME = "format";

	/** parameter name for {@link #wrappedInCount}. */
	public static final String INCLUDE_COUNT_INFORMATION_PARAMETER = "with-count";

	/**
	 * If this is true, the finding list is wrapped in an object with additional count information.
	 */
	@QueryParam(INCLUDE_COUNT_INFORMATION_PARAMETER)
	@Parameter(description = "If this is true, the finding list is not returned plainly, but wrapped in in"
			+ " a FindingsWithCount object, that contains additional count information.")
	private boolean wrappedInCount;

	/** The export format for the finding list. */
	@QueryParam(EXPORT_FORMAT_PARAMETER_NAME)
	@Parameter(description = "Sets the export format used. If this is set, a download header will be added. "
			+ "If this is not given, XML or JSON is returned as usual.")
	private EFindingsExportFormat exportFormat;

	/** {@link #wrappedInCount} */
	public boolean isWrappedInCount() {
		// False when with-count is absent, so the finding list is then returned plainly.
		return wrappedInCount;
	}

	/** {@link #exportFormat} */
	public EFindingsExportFormat getExportFormat() {
		// Null when the format parameter is absent; per its description, XML or JSON is then
		// returned without a download header.
		return exportFormat;
	}
}
