package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The option for external uploads that are too old.
 */
@OptionCategory(category = EOptionCategory.EXTERNAL_UPLOADS)
public class RejectOldUploadsOption implements IOption {

	/** The option name containing the value for this option */
	public static final String OPTION_NAME = "upload.max-age";

	/** The option description of this option */
	public static final String OPTION_DESCRIPTION = "The maximum upload age to accept. This option can prevent huge rollbacks by refusing uploads with timestamps too far in the past.";

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/**
	 * The maximum number of days an upload may be made back in time, which in turn
	 * may cause rollbacks.
	 */
	@JsonProperty("maxUploadDays")
	@OptionFieldDescription(description = "The maximum number of days an upload may be made back in time, which in turn may cause rollbacks. Leave empty to allow all uploads.")
	public String maxUploadDays = "";

	/**
	 * Returns null when valid. Empty means no limit. Any whole number of zero or more is accepted,
	 * so "0" passes. Negative numbers, non-numeric text and values outside the int range are
	 * rejected.
	 */
	@Override
	public String validate() {
		if (StringUtils.isEmpty(maxUploadDays)) {
			return null;
		}
		try {
			int result = Integer.parseInt(maxUploadDays);
			if (result >= 0) {
				return null;
			}
			return "Max number of days must be positive.";
		} catch (NumberFormatException e) {
			return "Invalid number. Please insert a number of days, e.g. '30'";
		}
	}

	/**
	 * Empty gives Optional.empty(), meaning every upload age is allowed; "30" gives
	 * Optional.of(30). Any other text must already have passed validate, or parseInt throws
	 * NumberFormatException.
	 */
	public Optional<Integer> getMaxUploadDays() {
		if (StringUtils.isEmpty(maxUploadDays)) {
			return Optional.empty();
		}

		return Optional.of(Integer.parseInt(maxUploadDays));
	}

}
