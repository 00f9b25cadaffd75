package org.solmerio.engine.service.api.doc;

import java.lang.reflect.Method;

import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.api.versioning.PublicApi;

/**
 * Reads only public API services (i.e. marked with {@link PublicApi}).
 */
public class PublicApiReader extends ApiReader {

	/**
	 * Shows services if they are public API services.
	 */
	@Override
	protected boolean shouldHideService(Method method) {
		// Web UI services stay hidden even when marked public. Otherwise only methods or classes
		// annotated with PublicApi are shown.
		if (super.shouldHideService(method)) {
			return true;
		}
		PublicApi publicApiAnnotation = ServiceAnnotationUtils
				.getMethodOrClassAnnotation(PublicApi.class, method);
		return publicApiAnnotation == null;
	}

}
