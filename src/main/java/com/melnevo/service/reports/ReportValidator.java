/*
 * Checks a report before it is stored: it needs a non-empty name, a default project and an end
 * later than its start. The default project must also be reachable and have an analyzed commit no
 * later than the report start. All failures are collected and thrown together as one bad-request
 * exception, so the caller sees every problem at once.
 */
package com.melnevo.service.reports;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.ReportProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides a potentially expensive check for the validation of a report together with its input, e.g. whether the report
 * start lies after the first commit of the default project.
 */
public class ReportValidator {

	/**
	 * The report checked by every call; it is never changed.
	 */
	private final QualityReport report;

	public ReportValidator(QualityReport report) {
		this.report = report;
	}

	public void validateReportOrThrow(IndexLayer indexLayer) throws StorageException, BadRequestException {
		// A project that cannot be resolved or opened maps to null, which
		// validateReportProjectSetting turns into an error message instead of a storage failure.
		List<String> validationErrors = validateReport(p -> {
			try {
				return indexLayer.openProjectStorageSystem(indexLayer.resolveProjectAlias(p));
			} catch (StorageException e) {
				// we do not have an accessible storage, returning no storage is sufficient to produce a validation error
				return null;
			}
		});

		if (!validationErrors.isEmpty()) {
			// Errors are joined with commas, e.g. "Report name can not be empty, No default
			// project set".
			throw new BadRequestException(String.join(", ", validationErrors));
		}
	}

	private List<String> validateReport(Function<String, SchemaAwareStorageSystem> storageSystemAccessor)
			throws StorageException {
		List<String> errors = new ArrayList<>();

		/* ensure report name is not empty */
		if (StringUtils.isEmpty(report.getMetaInfo().getName())) {
			errors.add("Report name can not be empty");
		}

		ReportProfile reportProfile = report.getReportProfile();
		// The start is read before the default-project check because the end-date check needs it
		// in both branches.
		long startTimestamp = reportProfile.getBaselineWithType().getTimestamp();

		/* ensure a default project is set */
		if (reportProfile.getDefaultProjectSetting() == null) {
			errors.add("No default project set");
		} else {
			errors.addAll(validateReportProjectSetting(reportProfile, startTimestamp, storageSystemAccessor));
		}

		/* ensure end is later than start */
		if (startTimestamp >= reportProfile.getEndWithType().getTimestamp()) {
			errors.add("Report end date has to be after the start date.");
		}

		return errors;
	}

	private static List<String> validateReportProjectSetting(ReportProfile reportProfile,
			long startTimestamp, Function<String, SchemaAwareStorageSystem> storageSystemAccessor)
			throws StorageException {
		List<String> errors = new ArrayList<>();
		/* ensure that report start is set after first commit analysis to current default project */
		String projectOrAlias = reportProfile.getDefaultProjectSetting().getProjectOrAlias();
		SchemaAwareStorageSystem projectStorage = storageSystemAccessor.apply(projectOrAlias);
		// Without storage the commit check cannot run, so this single error is returned early.
		if (projectStorage == null) {
			errors.add("Project with id/alias " + projectOrAlias + " cannot be found or accessed");
			return errors;
		}
		RepositoryLogIndex repoLogIndex = projectStorage
				.openProjectIndex(RepositoryLogIndex.class, null);
		long timestampOfFirstCommit = repoLogIndex.getOldestTimestamp();
		// An oldest timestamp of Long.MAX_VALUE is treated as no analyzed commit yet.
		if (timestampOfFirstCommit == Long.MAX_VALUE) {
			errors.add("Cannot create report for project " + projectOrAlias + " until first commit is analyzed.");
		} else if (startTimestamp < timestampOfFirstCommit) {
			errors.add("Report start cannot be before first commit to project on "
					+ DateUtils.getUiFormattedDateString(timestampOfFirstCommit));
		}
		return errors;
	}

}
