/*
 * Moves project options stored under another project id to the current project's id. Keys have the
 * form project:option; each key whose project part differs from the current id is rewritten and
 * its value copied, and the old key is then removed. Options already stored under the current id
 * are overwritten when an old key maps to the same option name.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Restores project options that are orphaned after changing the project ID in
 * the project configuration.
 */
@ASolmeRioService(id = "repair-project-options", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Restores project options that are orphaned after changing the project ID in the project configuration. "
		+ "THIS WILL OVERWRITE CURRENT OPTIONS WITH OLD ONES, SO USE WITH CAUTION.")
public class ProjectOptionRepairService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);

		List<String> keys = projectOptionIndex.getAllKeys();
		PairList<String, IOption> values = new PairList<>();
		getLogger().warn("Processing keys: " + keys);

		List<String> keysToDelete = new ArrayList<>();

		for (String key : keys) {
			// Only the first colon splits the key, so "p1:a:b" gives project "p1" and option
			// "a:b".
			int separatorIndex = key.indexOf(":");
			if (separatorIndex == -1) {
				getLogger().error("Unexpected key format: " + key + ". Entry ignored.");
				continue;
			}
			String project = key.substring(0, separatorIndex);
			String optionName = key.substring(separatorIndex + 1);
			// For example, with current project "p2", the key "p1:Threshold" is written as
			// "p2:Threshold" and "p1:Threshold" is queued for removal.
			if (!project.equals(getServiceInfo().getProjectId())) {
				keysToDelete.add(key);
				values.add(getServiceInfo().getProjectId() + ":" + optionName, projectOptionIndex.getValue(key));
			}
		}
		// New keys are written before the old ones are removed, so a failed write leaves the old
		// entries in place.
		projectOptionIndex.setValues(values);
		projectOptionIndex.removeValues(keysToDelete);

		return createSuccessResult();
	}
}
