/*
 * Reports the program versions recorded in the project's .NET version index, either all of them or
 * a single one by name. The read permission is checked first, then the query target decides the
 * mode: an empty target lists every version, any other target looks up that version. Both lookups
 * first check that the version index exists, so a project without any uploads gets an empty list
 * or a null value instead of an error.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionInfo;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that returns a list of all versions of a project known by uploaded PDBs. In case no version is known, an
 * empty list is returned.
 */
@ASolmeRioService(id = DotNetVersionService.NAME, scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a list of all versions of a project known by uploaded PDBs. In case no version is known, an empty list is returned.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<DotNetVersionInfo>", description = "Returns a list of all versions of a project known by uploaded PDBs. In case no version is known, an empty list is returned.")
public class DotNetVersionService extends SolmeRioServiceBase {

	/** The id of this service. */
	public static final String NAME = "dot-net-versions";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The target carries an optional version name.
		String versionName = query.getTarget();

		// The read check runs before either index is touched.
		getPermissions().checkReadCurrentProject();

		if (StringUtils.isEmpty(versionName)) {
			// Listing mode: a list of version infos, possibly empty.
			return serializeObjectToHttp(getVersionInfos(), query);
		} else {
			// Single mode: an unknown version serializes a null value, not an error.
			return serializeObjectToHttp(getVersionInfo(versionName), query);
		}
	}

	/**
	 * Returns the versionInfo for the given version from the program version index.
	 */
	private DotNetVersionInfo getVersionInfo(String versionName) throws StorageException {
		// Without the index, an unknown version and a project with no uploads both yield null.
		if (!projectIndexExists("dot-net-program-versions")) {
			return null;
		}

		DotNetVersionIndex index = openProjectIndex(DotNetVersionIndex.class, null);
		// A version name that was never stored gives no commit.
		CommitDescriptor dotNetVersionCommit = index.getValue(versionName);
		if (dotNetVersionCommit == null) {
			return null;
		} else {
			return new DotNetVersionInfo(versionName, dotNetVersionCommit);
		}
	}

	/**
	 * Returns a list of all versions for which a mapping was uploaded
	 */
	@SuppressWarnings("unchecked")
	public List<DotNetVersionInfo> getVersionInfos() throws StorageException {
		if (!projectIndexExists("dot-net-program-versions")) {
			return CollectionUtils.emptyList();
		}

		DotNetVersionIndex index = openProjectIndex(DotNetVersionIndex.class, null);
		ArrayList<DotNetVersionInfo> result = new ArrayList<>();
		// Each stored pair of version name and commit becomes one info, in the order the index
		// returns them.
		for (Pair<String, CommitDescriptor> entry : index.getAllEntries()) {
			result.add(new DotNetVersionInfo(entry.getFirst(), entry.getSecond()));
		}
		return result;
	}

}
