/*
 * A server option that holds an integration schedule and an age threshold, stored under one option
 * name. validate rejects a negative threshold. The static getters read the stored option and fall
 * back to 60 minutes and an empty schedule when no option is stored.
 */
package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The server option for late external uploads: an upload whose commit lies more than the age threshold before the
 * newest commit is late; with an upload schedule set, its integration waits for that schedule.
 */
public class LateExternalUploadScheduleOption implements IOption {

	/** The name under which the option is stored. */
	public static final String OPTION_NAME = "late-external-upload.schedule";

	/** The age threshold without the option, in minutes. */
	private static final int DEFAULT_AGE_THRESHOLD_MINUTES = 60;

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** The schedule of the integration of late uploads, or "" for none. */
	@JsonProperty("uploadSchedule")
	@OptionFieldDescription(description = "When late uploads are integrated, e.g. 'nightly'. Empty integrates them at once.")
	public String uploadSchedule = "";

	/** The age in minutes behind the newest commit from which on an upload is late. */
	@JsonProperty("ageThresholdMinutes")
	@OptionFieldDescription(description = "The age in minutes behind the newest commit from which on an upload is late.")
	public int ageThresholdMinutes = DEFAULT_AGE_THRESHOLD_MINUTES;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Zero is allowed and only values below zero are rejected, so -1 gives the message and 0
		// passes.
		if (ageThresholdMinutes < 0) {
			return "The age threshold must not be negative.";
		}
		return null;
	}

	/** Returns the age threshold in minutes. */
	public static int getAgeThreshold(ServerOptionIndex optionIndex) throws StorageException {
		LateExternalUploadScheduleOption option = optionIndex.getOption(OPTION_NAME,
				LateExternalUploadScheduleOption.class);
		// No stored option means the default of 60 minutes; a stored option returns its value as
		// is, without calling validate.
		if (option == null) {
			return DEFAULT_AGE_THRESHOLD_MINUTES;
		}
		return option.ageThresholdMinutes;
	}

	/** Returns the upload schedule, or "" if none is set. */
	public static String getUploadSchedule(ServerOptionIndex optionIndex) throws StorageException {
		LateExternalUploadScheduleOption option = optionIndex.getOption(OPTION_NAME,
				LateExternalUploadScheduleOption.class);
		// A stored option with a null schedule is treated like no schedule, so callers always get
		// a non-null string and can test it for empty.
		if (option == null || option.uploadSchedule == null) {
			return "";
		}
		return option.uploadSchedule;
	}
}
