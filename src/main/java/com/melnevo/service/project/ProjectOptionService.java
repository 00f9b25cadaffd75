/*
 * Exposes the project's option index through the generic option service, so that option schema,
 * reads and writes all run through the base class with a project-scoped registry and index. Every
 * permission hook in the file resolves to one check of EDIT_PROJECT_OPTION on the current project,
 * so reading an option needs the same right as changing it.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * This class is responsible for exposing the project settings as IOption's. The option service is bound to the
 * project scope.
 */
@ASolmeRioService(id = "project-options", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Exposes the project settings as IOptions. "
		+ "The prefix for this option service is the name of the project.")
public class ProjectOptionService extends OptionServiceBase {

	@Override
	protected HttpResult process(HttpQuery query, String prefix) throws StorageException, ServiceException {

		// A non-empty prefix is swapped for a fixed literal before delegating, while an empty
		// prefix reaches the base class unchanged.
		if (!prefix.isEmpty())
			return super.process(query, "<p>");
		else
			return super.process(query, prefix);
	}

	/** Constructor. */
	public ProjectOptionService() {
		// The project option registry handed to the base class defines which options this service
		// knows.
		super(ProjectOptionRegistry.getInstance());
	}

	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query) throws ServiceException, StorageException {
		// The read and write hooks both delegate here, so this single check gates schema, read and
		// write access alike.
		getPermissions().checkProjectPermission(EProjectPermission.EDIT_PROJECT_OPTION);
	}

	@Override
	protected void checkReadPermissionsAndPreconditions(String prefix, HttpQuery query, String optionName)
			throws ServiceException, StorageException {
		// The prefix and option name are ignored, so every option of the project gets the same
		// check.
		checkSchemaPermissionsAndPreconditions(query);
	}

	@Override
	protected List<String> checkWritePermissionsAndPreconditions(String prefix, HttpQuery query, String optionName)
			throws ServiceException, StorageException {
		checkSchemaPermissionsAndPreconditions(query);
		// The write check itself contributes no entries, and a failed permission check throws
		// before reaching this line.
		return Collections.emptyList();
	}

	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		// The index is opened in the project scope bound to the current request, with no further
		// argument.
		return openProjectIndex(ProjectOptionIndex.class, null);
	}
}
