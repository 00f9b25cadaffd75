/*
 * Carries a message that tells why an uploaded report was rejected.
 */
package com.melnevo.index.report.parser;

/** Thrown when an uploaded report cannot be parsed; the message tells what is wrong. */
public class ReportParserException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ReportParserException(String message) {
		super(message);
	}
}
