package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Says that the service takes the parameters documented on another class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AIncludeSolmeRioServiceParameterDocs {

	/** The class whose parameter docs apply. */
	Class<?> classWithParameters();
}
