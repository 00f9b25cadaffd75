/*
 * Couples a MethodInfo with the uniform path of its file, so methods from many files can be passed
 * around in one list.
 */
package com.melnevo.index.testgap;

/** A method together with the uniform path of its file. */
public class AssociatedMethodInfo {

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The method. */
	private final MethodInfo methodInfo;

	/** Constructor. */
	public AssociatedMethodInfo(String uniformPath, MethodInfo methodInfo) {
		this.uniformPath = uniformPath;
		this.methodInfo = methodInfo;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the method. */
	public MethodInfo getMethodInfo() {
		return methodInfo;
	}
}
