/*
 * Maps REST calls onto the project's baseline index, keyed by baseline name. The calls list all
 * values, read one, store one under its path name, and delete one, and each call reopens the
 * index.
 */
package com.melnevo.service.findings;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/**
 * Service for reading, creating, updating and deleting the baselines of a project.
 */
@Path("api/projects/{project}/baselines")
public class BaselineService extends ApiBase implements IBaselineServiceApi {

	@Override
	public List<BaselineInfo> getAllBaselines() throws StorageException {
		// Only the values of the index entries are returned; their keys are dropped.
		return getIndex().getAllEntries().extractSecondList();
	}

	@Override
	public BaselineInfo getBaseline(String baseline) throws StorageException {
		BaselineInfo element = getIndex().getValue(baseline);
		if (element == null) {
			throw new NotFoundException("Baseline '" + baseline + "' doesn't exist.");
		}
		return element;
	}

	@Override
	public void createOrUpdateBaseline(String baseline, BaselineInfo newBaselineInfo) throws StorageException {
		// Names are compared ignoring case, so path "v1" with entity name "V1" is accepted.
		if (!baseline.equalsIgnoreCase(newBaselineInfo.getName())) {
			throw new BadRequestException("Baseline given in path and entity must match!");
		}
		// The entry is keyed by the path name, not by the entity's own name.
		getIndex().setValue(baseline, newBaselineInfo);
	}

	@Override
	public void deleteBaseline(String baseline) throws StorageException {
		// Existence is checked first, so a missing baseline gives HTTP 404.
		BaselineInfo currentBaseline = getIndex().getValue(baseline);
		if (currentBaseline == null) {
			throw new NotFoundException("Element doesn't exist: " + baseline);
		}
		// Removes the entry under the path argument, the key it was found under.
		getIndex().removeValue(baseline);
	}

	private BaselineIndex getIndex() throws StorageException {
		return openProjectIndex(BaselineIndex.class, null);
	}
}
