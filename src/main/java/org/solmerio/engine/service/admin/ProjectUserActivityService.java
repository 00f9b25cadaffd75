/*
 * Serves both unique-user endpoints. Each request validates the baseline, checks read access on
 * every requested project, opens the global user-activity index, and expands the excluded groups
 * into user names. Days are cut by truncating Instants, so each day runs from UTC midnight to the
 * next. The aggregated path asks the index once for the whole span, while the trend path asks once
 * per day. A user active on three days therefore counts once in the aggregate but once in each of
 * three trend entries.
 */
package org.solmerio.engine.service.admin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for getting the number of unique users on a given day and its' aggregate.
 */
@Path("api/unique-project-users")
public class ProjectUserActivityService extends ApiBase implements IProjectUserActivityServiceApi {

	@Override
	public Integer getNumberOfUniqueUsers(List<String> projects, Long startTimestamp, long endTimestamp,
			List<String> excludedUsersParameter) throws StorageException, ServiceException {
		// Runs before any index is opened, so a missing baseline fails the request before storage
		// is read.
		checkPermissions(projects, startTimestamp);
		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class, null);
		return processAggregatedQuery(startTimestamp, endTimestamp, projects, projectUsersIndex,
				getExcludedUsers(excludedUsersParameter));
	}

	@Override
	public List<List<Number>> getProjectUserActivityTrend(List<String> projectIds, Long startTimestamp,
			long endTimestamp, List<String> excludedUsersParameter) throws StorageException, ServiceException {
		checkPermissions(projectIds, startTimestamp);
		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class, null);
		return processTrendQuery(startTimestamp, endTimestamp, projectIds, projectUsersIndex,
				getExcludedUsers(excludedUsersParameter));
	}

	private void checkPermissions(List<String> projects, Long startTimestamp) throws StorageException, ServiceException {
		// The baseline is boxed in the interface, so an absent query parameter arrives here as
		// null. It is turned into a bad-request error here rather than an unboxing failure later.
		if (startTimestamp == null) {
			throw new BadRequestException("start timestamp parameter is missing.");
		}

		// Every listed project is checked one at a time; an empty list passes with no checks.
		for (String project : projects) {
			getPermissions().checkReadInProject(project);
		}
	}

	/** Expands user groups and returns their members. */
	private Set<String> getExcludedUsers(List<String> excludedUsersParameter) throws StorageException {
		// A missing exclude parameter becomes an empty list, so no group names are requested from
		// the index.
		List<String> excludedGroups = CollectionUtils.emptyIfNull(excludedUsersParameter);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		List<UserGroup> userGroups = groupIndex.getValues(excludedGroups, true);
		Set<String> excludedUsers = new HashSet<>();
		for (UserGroup group : userGroups) {
			// A user who belongs to several excluded groups ends up in the result only once,
			// because the result is a set.
			excludedUsers.addAll(group.getUserNames());
		}
		return excludedUsers;
	}

	/**
	 * Computes a list of tuples consisting of a day-timestamp and the number of unique users on that day across all
	 * given projects between {@code startTimestamp} (inclusive) and {@code endTimestamp} (inclusive).
	 */
	private static List<List<Number>> processTrendQuery(long startTimestamp, long endTimestamp, List<String> projects,
			ProjectUserActivityIndex projectUsersIndex, Set<String> excludedUsers)
			throws StorageException, BadRequestException {
		Instant startDay = Instant.ofEpochMilli(startTimestamp).truncatedTo(ChronoUnit.DAYS);
		List<Instant> days;
		// -1 is the interface's default for a missing end, and it yields a single entry for the
		// baseline's day.
		if (endTimestamp == -1) {
			days = Collections.singletonList(startDay);
		} else {
			// Only an end that comes before the start is rejected; equal timestamps give one day.
			if (endTimestamp < startTimestamp) {
				throw new BadRequestException("The given end timestamp is not after the given baseline.");
			}
			days = getTrendDays(startTimestamp, endTimestamp);
		}

		List<List<Number>> result = new ArrayList<>(days.size());
		for (Instant day : days) {
			Integer uniqueUsers = projectUsersIndex.getNumberOfUniqueUsers(projects, day, day.plus(1, ChronoUnit.DAYS),
					excludedUsers);
			// Each entry pairs the day's start in epoch milliseconds with its count. For a
			// baseline of 90,000,000 ms, the first entry's key is 86,400,000.
			result.add(Arrays.asList(day.toEpochMilli(), uniqueUsers));
		}
		return result;
	}

	/**
	 * Computes the number of unique users between {@code startTimestamp} (inclusive) and {@code endTimestamp}
	 * (inclusive) across every day in the given projects grouped by user.
	 */
	private static Integer processAggregatedQuery(long startTimestamp, long endTimestamp, List<String> projects,
			ProjectUserActivityIndex projectUsersIndex, Set<String> excludedUsers) throws StorageException {
		if (endTimestamp == -1) {
			// No end given: only the day of the baseline is queried
			endTimestamp = startTimestamp;
		}
		Instant startInstant = Instant.ofEpochMilli(startTimestamp).truncatedTo(ChronoUnit.DAYS);
		// The end is moved to the start of the following day so that the whole end day is covered.
		// With start 90,000,000 and end 200,000,000 ms, the index is queried from 86,400,000 to
		// 259,200,000.
		Instant endInstant = Instant.ofEpochMilli(endTimestamp).truncatedTo(ChronoUnit.DAYS).plus(1, ChronoUnit.DAYS);
		return projectUsersIndex.getNumberOfUniqueUsers(projects, startInstant, endInstant, excludedUsers);
	}

	/** Returns all days between {@code startTimestamp} and {@code endTimestamp} (both inclusive). */
	private static List<Instant> getTrendDays(long startTimestamp, long endTimestamp) {
		Instant startDay = Instant.ofEpochMilli(startTimestamp).truncatedTo(ChronoUnit.DAYS);
		Instant endDay = Instant.ofEpochMilli(endTimestamp).truncatedTo(ChronoUnit.DAYS);
		List<Instant> days = new ArrayList<>();
		// Steps one day at a time from the truncated start, so start 90,000,000 and end
		// 200,000,000 give the days 86,400,000 and 172,800,000. Because the end is compared after
		// truncation, any time on the end day still includes that day.
		while (!startDay.isAfter(endDay)) {
			days.add(startDay);
			startDay = startDay.plus(1, ChronoUnit.DAYS);
		}
		return days;
	}
}
