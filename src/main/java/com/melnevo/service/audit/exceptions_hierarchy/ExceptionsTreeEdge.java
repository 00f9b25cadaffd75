/*
 * Holds one parent-to-child link between two exception classes, with both names reduced to simple
 * names at construction. Equality and hashing use only the child's simple name. A hash set
 * therefore keeps one edge per exception whatever its parent or source, and names such as a.Foo
 * and b.Foo collide.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;

public class ExceptionsTreeEdge {

	private final String parentExceptionSimpleName;
	private final String exceptionSimpleName;

	private final EExceptionSource exceptionSource;

	public ExceptionsTreeEdge(String exceptionName, String parentExceptionName, EExceptionSource exceptionSource) {
		// A name without a dot passes through unchanged. A null name throws, because lastIndexOf
		// is called on it.
		this.exceptionSimpleName = toSimpleClassName(exceptionName);
		this.parentExceptionSimpleName = toSimpleClassName(parentExceptionName);
		this.exceptionSource = exceptionSource;
	}

	public ExceptionsTreeEdge(String exceptionName, Class<?> parentException, EExceptionSource exceptionSource) {
		this(exceptionName, parentException.getSimpleName(), exceptionSource);
	}

	public ExceptionsTreeEdge(Class<?> exception, Class<?> parentException, EExceptionSource exceptionSource) {
		this(exception.getSimpleName(), parentException.getSimpleName(), exceptionSource);
	}

	public String getParentExceptionName() {
		return parentExceptionSimpleName;
	}

	public String getExceptionName() {
		return exceptionSimpleName;
	}

	public EExceptionSource getExceptionSource() {
		return exceptionSource;
	}

	/** Convert fully qualified Name to reading format, e.g. foo.bar.Map => Map */
	public static String toSimpleClassName(String qualifiedClassName) {
		// With "java.io.IOException" the last dot is at index 7, and substring(8) returns
		// "IOException".
		int dotPosition = qualifiedClassName.lastIndexOf(".");
		if (dotPosition == -1) {
			return qualifiedClassName;
		}
		CCSMAssert.isFalse(dotPosition + 1 > qualifiedClassName.length(),
				"Class name cannot terminate with a dot: " + qualifiedClassName);
		return qualifiedClassName.substring(dotPosition + 1);
	}

	@Override
	public int hashCode() {
		// This uses the same field as equals, so equal edges always share a hash code.
		return exceptionSimpleName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ExceptionsTreeEdge)) {
			return false;
		}
		ExceptionsTreeEdge other = (ExceptionsTreeEdge) obj;
		return Objects.equals(exceptionSimpleName, other.exceptionSimpleName);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
