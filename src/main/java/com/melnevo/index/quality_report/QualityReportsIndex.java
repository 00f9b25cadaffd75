/*
 * Stores reports in a change-tracking value index under the id in their meta info. A new report
 * first gets an unused id from generateIdForNewReport, and that id must be set on the report
 * before storeReport or removeReport use it.
 */
package com.melnevo.index.quality_report;

import java.util.UUID;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The quality reports, by id. */
public class QualityReportsIndex extends ChangeTrackingValueIndexBase<QualityReport> implements IGlobalIndex {

	/** Constructor. */
	public QualityReportsIndex() {
		super(QualityReport.class);
	}

	/** Returns the report with the id, or null. */
	public QualityReport getQualityReport(String id) throws StorageException {
		return getValue(id);
	}

	/** Returns all reports by id. */
	public PairList<String, QualityReport> getQualityReports() throws StorageException {
		return getAllEntries();
	}

	/** Stores the report under its id, replacing the report of that id. */
	public void storeReport(QualityReport report) throws StorageException {
		setValue(report.getMetaInfo().getId(), report);
	}

	/** Removes the report. */
	public void removeReport(QualityReport report) throws StorageException {
		removeValue(report.getMetaInfo().getId());
	}

	/** Returns an id that no report has. */
	public String generateIdForNewReport() throws StorageException {
		String id = UUID.randomUUID().toString();
		// Random UUIDs are drawn until one matches no stored report; a clash is very unlikely, so
		// the loop body almost never runs.
		while (getValue(id) != null) {
			id = UUID.randomUUID().toString();
		}
		return id;
	}
}
