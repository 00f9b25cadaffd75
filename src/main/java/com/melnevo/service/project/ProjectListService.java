/*
 * Global service answering GET only. It rejects other methods, collects the user's visible
 * projects without alias resolution and returns them as an XStream XML serialization of a String
 * array.
 */
package com.melnevo.service.project;

import com.thoughtworks.xstream.XStream;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Lists the projects the user may view. Other instances call it to check that they can reach this one.
 */
@ASolmeRioService(id = "projects", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the ids of the projects the user may view.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String[] as XML", description = "The ids of the projects the user may view.")
public class ProjectListService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Other HTTP methods fail here, before any project list is read.
		query.checkMethod(EHttpMethod.GET);
		List<String> projects = getVisibleProjectsWithoutAliasResolution();
		// The list is converted to an array so that XStream writes a String[], as the method
		// documentation promises, rather than a list type.
		return new HttpResult(EMimeType.XML, new XStream().toXML(projects.toArray(new String[0])));
	}
}
