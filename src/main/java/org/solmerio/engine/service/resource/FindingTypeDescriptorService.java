/*
 * Returns the finding type description stored under the ID given as the query target, read from
 * the project's findings schema index. Unknown IDs produce a description built from an empty
 * string rather than null.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Delivers finding type descriptors */
@ASolmeRioService(id = "finding-type-descriptor", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the descriptor for a given finding type ID. "
		+ "Returns an empty description on unknown IDs.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingTypeDescription", description = "Returns the descriptor for type ID provided after the slash.")
public class FindingTypeDescriptorService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// Unlike the analysis-aware services, no history option is derived from the query; null is
		// passed and no t parameter is read.
		FindingsSchemaIndex index = openProjectIndex(FindingsSchemaIndex.class, null);

		// The raw target is used as the key, without path cleaning or slash stripping, so the ID
		// must match the stored key exactly.
		FindingTypeDescription info = index.getValue(query.getTarget());
		if (info == null) {
			// Ensures the serialized result is never null, as the service documentation promises
			// for unknown IDs.
			info = new FindingTypeDescription("");
		}

		return serializeObjectToHttp(info, query);
	}
}
