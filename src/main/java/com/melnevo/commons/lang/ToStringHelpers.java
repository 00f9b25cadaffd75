/*
 * Builds a reflective toString builder for any object, so its output lists the fields after the
 * simple class name in the short-prefix style.
 */
package com.melnevo.commons.lang;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/** Helpers for toString methods. */
public class ToStringHelpers {

	/** Returns a builder of a string of the object's class and all its fields. */
	public static ReflectionToStringBuilder toReflectiveStringHelper(Object object) {
		return new ReflectionToStringBuilder(object, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
