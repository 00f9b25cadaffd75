package org.solmerio.lib.commons.js_export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the TypeScript type of a field whose JSON form differs from its Java type. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface ExportAsType {

	/** The TypeScript type. */
	String value();
}
