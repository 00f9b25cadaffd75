/*
 * Groups the query parameters of the create-from-template endpoint into one JAX-RS @BeanParam bean
 * with read-only getters. Template, project and dashboard-name are marked required only in the
 * OpenAPI description. If they are absent, JAX-RS leaves them null and overwrite false.
 */
package com.melnevo.service.dashboard;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.QueryParam;

/**
 * Options for {@link DashboardFromTemplateCreateService}.
 */
public class DashboardFromTemplateCreateServiceQueryOptions {

	/** dashboard-name parameter */
	final static String DASHBOARD_NAME_PARAMETER = "dashboard-name";

	/** project parameter */
	final static String PROJECT_ID_OR_ALIAS_PARAMETER = "project";

	/** dashboard template to use when creating the dashboard descriptor */
	final static String TEMPLATE_PARAMETER = "template";

	/** dashboard path */
	final static String PATH_PARAMETER = "path";

	/** overwrite dashboard if it already exists */
	final static String OVERWRITE_PARAMETER = "overwrite";

	/** dashboard template to use when creating the dashboard descriptor */
	@Parameter(description = "Name of the template to use as base for the new dashboard.", required = true)
	@QueryParam(TEMPLATE_PARAMETER)
	private String templateName;

	/** project parameter */
	@Parameter(description = "Name of the project to use as datasource for the new dashboard.", required = true)
	@QueryParam(PROJECT_ID_OR_ALIAS_PARAMETER)
	private String projectIdOrAlias;

	/** dashboard-name parameter */
	@Parameter(description = "Name of the new dashboard.", required = true)
	@QueryParam(DASHBOARD_NAME_PARAMETER)
	private String dashboardName;

	/** dashboard path */
	@Parameter(description = "Path within the project to use as datasource for the new dashboard.")
	@QueryParam(PATH_PARAMETER)
	private String path;

	/** overwrite dashboard if it already exists */
	@Parameter(description = "Overwrite dashboard if it already exists.")
	@QueryParam(OVERWRITE_PARAMETER)
	private boolean overwrite;

	/** @see #templateName */
	public String getTemplateName() {
		// Used as the key in the global template index; a miss gives a 404 response in the
		// service.
		return templateName;
	}

	/** @see #projectIdOrAlias */
	public String getProjectIdOrAlias() {
		// Inserted unchanged for `<PROJECT>`, and also resolved through the project index to fill
		// `<PROJECT_NAME>`.
		return projectIdOrAlias;
	}

	/** @see #dashboardName */
	public String getDashboardName() {
		return dashboardName;
	}

	/** @see #path */
	public String getPath() {
		// When null, every `<PATH>` placeholder in the template is replaced with nothing.
		return path;
	}

	/** @see #overwrite */
	public boolean isOverwrite() {
		// Left false, an existing dashboard with the same qualified name makes creation fail with
		// 400.
		return overwrite;
	}
}
