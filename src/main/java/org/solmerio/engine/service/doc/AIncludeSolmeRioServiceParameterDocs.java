package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Documents that a service also takes the parameters documented on another class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AIncludeSolmeRioServiceParameterDocs {

	/** The class whose documented parameters the service takes. */
	Class<?> classWithParameters();
}
