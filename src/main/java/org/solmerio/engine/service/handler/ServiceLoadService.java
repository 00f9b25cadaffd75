package org.solmerio.engine.service.handler;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.handler.ServiceLoadIndex.ServiceLoadEntry;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Returns information about the service load.
 */
@Path("api/service-load")
public class ServiceLoadService extends ApiBase {

	/** What days are included in the report. */
	public static final PairList<String, Long> REPORT_DURATIONS = new PairList<>();
	static {
		// Keep the longest duration last: getServiceLoad loads entries only as far back as the
		// final entry, so a longer duration placed earlier would get cut-off data.
		REPORT_DURATIONS.add("Last 24 hours", DateUtils.daysToMilliseconds(1));
		REPORT_DURATIONS.add("Last week", DateUtils.daysToMilliseconds(7));
		REPORT_DURATIONS.add("Last 30 days", DateUtils.daysToMilliseconds(30));
		REPORT_DURATIONS.add("Last 90 days", DateUtils.daysToMilliseconds(90));
		REPORT_DURATIONS.add("Last year", DateUtils.daysToMilliseconds(365));
	}

	/**
	 * {@link LoadProfile} contains data about Service Calls for each of the 24
	 * hours of a day. It contains peaks and an average as well as the description
	 * of the time span.
	 */
	@ExportToTypeScript
	public static class LoadProfile {

		/**
		 * Contains the description of the profile e.g. "Last 24 hours"
		 */
		@JsonProperty("description")
		private final String description;

		/**
		 * This array contains the peak Service Calls throughout the day per hour.
		 */
		@JsonProperty("hourMaximum")
		private final int[] hourMaximum;

		/**
		 * This array contains the average Service Calls throughout the day per
		 * hour.
		 */
		@JsonProperty("hourAverage")
		private final int[] hourAverage;

		/** Constructor */
		public LoadProfile(String description, int[] hourMaximum, int[] hourAverage) {
			// The arrays are stored as passed, not copied, so a caller changing them afterwards
			// changes this profile.
			this.description = description;
			this.hourMaximum = hourMaximum;
			this.hourAverage = hourAverage;
		}

	}

	/**
	 * Return the current service load.
	 */
	@GET
	@Operation(summary = "Service-Load information", description = "Returns information about service load.")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<LoadProfile> getServiceLoad() throws StorageException {
		ServiceLoadIndex serviceLoadIndex = openGlobalIndex(ServiceLoadIndex.class, null);
		// The last entry is the longest span, so one index query covers every profile; each
		// profile then filters this list down to its own span.
		Long duration = REPORT_DURATIONS.getSecond(REPORT_DURATIONS.size() - 1);
		List<ServiceLoadEntry> serviceLoadData = serviceLoadIndex
				.getLoadEntriesSince(System.currentTimeMillis() - duration);
		List<LoadProfile> result = new ArrayList<>();
		for (int i = 0; i < REPORT_DURATIONS.size(); i++) {
			result.add(buildLoadProfile(REPORT_DURATIONS.getFirst(i), REPORT_DURATIONS.getSecond(i),
					serviceLoadData));
		}
		return result;
	}

	/** Create the load profile for the given duration. */
	private static LoadProfile buildLoadProfile(String name, long durationInMilliseconds,
			List<ServiceLoadEntry> serviceLoadData) {
		int[] hourMaximum = new int[24];
		long[] hourSum = new long[24];

		// Each profile takes its own current time, so the cut-off can be slightly later than the
		// one used for the query; entries exactly at the threshold are kept.
		long threshold = System.currentTimeMillis() - durationInMilliseconds;
		for (ServiceLoadEntry entry : serviceLoadData) {
			if (entry.getTimestamp() < threshold) {
				continue;
			}

			// Entries from different days share a bucket by hour of day, so each bucket gathers
			// data from every day in the span.
			int hour = determineHour(entry.getTimestamp());
			// An hour with no entries keeps maximum 0.
			hourMaximum[hour] = Math.max(hourMaximum[hour], entry.getMaxServiceCalls());
			hourSum[hour] += entry.getSumServiceCalls();
		}

		int[] hourAverage = new int[24];
		double days = durationInMilliseconds / (double) DateUtils.daysToMilliseconds(1);
		for (int i = 0; i < 24; i++) {
			// Division by 60.0 times the number of days in the span, truncated toward zero: over one
			// day a bucket sum of 150 gives 2, and a sum of 59 gives 0.
			hourAverage[i] = (int) (hourSum[i] / (60.0 * days));
		}
		return new LoadProfile(name, hourMaximum, hourAverage);
	}

	/** Returns the hour of the day based on a timestamp in the local(!) time zone. */
	private static int determineHour(long timestamp) {
		// Uses the server's default zone, so the buckets move if that zone changes; the result is
		// always 0 to 23.
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).getHour();
	}

}
