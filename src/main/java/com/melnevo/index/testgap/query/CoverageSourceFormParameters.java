/*
 * Supplies the partition and cross-annotation project lists of a form-encoded request to
 * CoverageSourceParameterBase through its two getters. JAX-RS fills each list from the form field
 * named in FormParam, one element per repeated field, and the Swagger Parameter text documents
 * each field.
 */
package com.melnevo.index.testgap.query;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.FormParam;

/** The coverage sources of a test gap request, given as form parameters. */
public class CoverageSourceFormParameters extends CoverageSourceParameterBase {

	/** The partitions; all partitions if none is given. */
	@FormParam("partitions")
	@Parameter(description = "The coverage partitions to consider (may be given multiple times); all if none is given.")
	private List<String> partitions;

	/** The cross-annotation projects. */
	@FormParam("cross-annotation-projects")
	@Parameter(description = "Other projects whose coverage is considered (may be given multiple times).")
	private List<String> crossAnnotationProjects;

	/** {@inheritDoc} */
	@Override
	protected List<String> getGivenPartitions() {
		// The list goes to the base class as it was bound, without filtering or copying.
		return partitions;
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getGivenCrossAnnotationProjects() {
		return crossAnnotationProjects;
	}
}
