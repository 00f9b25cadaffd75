package com.melnevo.index.testgap.query;

/**
 * The issue parameters of a test gap request. Issue-based test gap requests need the issues model, which is not part of
 * this build yet; requests are therefore path-based.
 */
public class IssueTgaParameters {
	// No parameters yet.
}
