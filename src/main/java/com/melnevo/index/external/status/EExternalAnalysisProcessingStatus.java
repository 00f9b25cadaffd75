package com.melnevo.index.external.status;

/** The processing steps of an external upload. */
public enum EExternalAnalysisProcessingStatus {

	/** The data was uploaded into a session. */
	UPLOADED,

	/** The data of the committed session was merged by the analysis. */
	INTEGRATED
}
