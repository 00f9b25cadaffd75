/*
 * Checks the building blocks below the HTTP layer directly, each on its own fresh in-memory index
 * layer: historized reads by branch and time, commit text parsing and default-branch resolution,
 * password login with group-based global roles, and the cron-driven hourly session cleanup. No
 * test here uses the shared server, so their stored data never meets.
 */
package org.solmerio.engine.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistorizedStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mvstore.MVStoreStorageSystemProvider;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.UserPermissions;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.string.StringUtils;

/** The rules the foundation's jobs rest on: history, commits, logins, permissions, maintenance. */
public class FoundationRulesTest {

	/** Creates an index layer over a store in memory. */
	private static IndexLayer createIndexLayer() throws Exception {
		// A new provider per call gives each test its own empty storage.
		return new IndexLayer(new MVStoreStorageSystemProvider(null));
	}

	/** A historized read returns the newest value at or before the time, on its own branch. */
	@Test
	public void testHistory() throws Exception {
		// All HistorizedStore wrappers below share this one raw store; each wrapper only fixes the
		// branch and time used for its read or write.
		IStore raw = createIndexLayer().openGlobalStorageSystem().openStore("history");
		byte[] key = StringUtils.stringToBytes("k");
		// Writes value 1 at time 100 and value 2 at time 200 on branch main, then removes the key
		// at time 300.
		new HistorizedStore(raw, HistoryAccessOption.readHeadWriteTimestamp("main", 100)).put(key, new byte[] { 1 });
		new HistorizedStore(raw, HistoryAccessOption.readHeadWriteTimestamp("main", 200)).put(key, new byte[] { 2 });
		new HistorizedStore(raw, HistoryAccessOption.readHeadWriteTimestamp("main", 300)).remove(key);

		// Time 99 is before the first write, so nothing is found.
		assertNull(new HistorizedStore(raw, HistoryAccessOption.readTimestamp("main", 99)).get(key));
		// Time 150 falls between the writes at 100 and 200, so the older value 1 is returned.
		assertArrayEquals(new byte[] { 1 }, new HistorizedStore(raw, HistoryAccessOption.readTimestamp("main", 150)).get(key));
		// Time 299 is just before the removal at 300, so value 2 is still visible.
		assertArrayEquals(new byte[] { 2 }, new HistorizedStore(raw, HistoryAccessOption.readTimestamp("main", 299)).get(key));
		// At head the removal at 300 is the newest entry, so the key reads as absent.
		assertNull(new HistorizedStore(raw, HistoryAccessOption.readHead("main")).get(key));
		// Branch other has no writes of its own and does not see main's, even at a time when main
		// had value 1.
		assertNull(new HistorizedStore(raw, HistoryAccessOption.readTimestamp("other", 150)).get(key));
	}

	/** Commits are parsed as written; a missing branch resolves to the default branch. */
	@Test
	public void testCommitParsing() throws Exception {
		// "branch:timestamp" splits at the colon into the branch name and a numeric timestamp.
		assertEquals("main", UnresolvedCommitDescriptorUtils.parseCommit("main:1000").getBranchName());
		assertEquals(1000, UnresolvedCommitDescriptorUtils.parseCommit("main:1000").getTimestamp());
		// A bare name is taken as a branch at head.
		assertEquals(HistoryAccessOption.HEAD, UnresolvedCommitDescriptorUtils.parseCommit("main").getTimestamp());
		// Empty text means no commit and gives null, not an error.
		assertNull(UnresolvedCommitDescriptorUtils.parseCommit(""));
		// A non-numeric timestamp is refused with BadRequestException, which JAX-RS maps to a 400
		// answer.
		assertThrows(BadRequestException.class, () -> UnresolvedCommitDescriptorUtils.parseCommit("main:soon"));

		// A non-historized project index for project "p" supplies the default branch used when a
		// commit names none.
		CommitDescriptorIndex index = createIndexLayer().openNonHistorizedProjectIndex(CommitDescriptorIndex.class, "p");
		index.setDefaultBranchName("develop");
		// A bare number is read as a timestamp, unlike the bare name above, so the branch comes
		// from the index: "500" resolves to develop at 500.
		CommitDescriptor resolved = UnresolvedCommitDescriptorUtils.parseAndResolveCommit("500", () -> index);
		assertEquals(new CommitDescriptor("develop", 500), resolved);
	}

	/** Only the right password logs in; only administrators have global permissions. */
	@Test
	public void testLoginAndPermissions() throws Exception {
		AuthenticationManager manager = AuthenticationManager.getInstance();
		// The stored authenticator is derived from the password "right"; authenticate later
		// compares a given password against it.
		String authenticator = manager.getAuthenticator(AuthenticationManager.PASSWORD_AUTHENTICATOR)
				.generateNewAuthenticator("right");
		assertTrue(manager.authenticate(authenticator, "right"));
		assertFalse(manager.authenticate(authenticator, "wrong"));

		IndexLayer indexLayer = createIndexLayer();
		// The administrator role is granted to the group, not to the user directly.
		indexLayer.openGlobalIndex(PermissionIndex.class).setGlobalRoles(ESubjectType.GROUP, "bosses",
				Collections.singletonList(PermissionIndex.ADMINISTRATOR_ROLE));
		// Only "boss" is a member of "bosses", so only that user inherits the role.
		indexLayer.openGlobalIndex(UserGroupIndex.class).setGroup(new UserGroup("bosses", Set.of("boss")));
		// Passes by not throwing; the check throws when the permission is missing.
		createPermissions(indexLayer, "boss").checkGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
		// "clerk" is in no group and has no roles, so the same check throws UnauthorizedException.
		assertThrows(UnauthorizedException.class,
				() -> createPermissions(indexLayer, "clerk").checkGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS));
	}

	/** Returns the permissions of the user, from the roles of the user and the user's groups. */
	private static ServicePermissions createPermissions(IndexLayer indexLayer, String username) throws Exception {
		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);
		// A fresh cache per call means the permissions are computed from the indexes as they are
		// at that moment; the user is built with null for every field but the name and the last
		// one.
		UserPermissions userPermissions = new UserPermissionsProvider(indexLayer.openGlobalIndex(UserGroupIndex.class),
				permissionIndex, new SynchronizedCacheAccess<>(new PermissionCache()))
				.getUserPermissions(new User(username, null, null, null, "password"));
		// The resulting permissions combine the user's permissions with the project and permission
		// indexes; the second argument is passed as null.
		return new ServicePermissions(userPermissions, null, indexLayer.openGlobalIndex(ProjectIndex.class),
				permissionIndex);
	}

	/** The hourly maintenance runs on the full hour and removes sessions expired over a day ago. */
	@Test
	public void testHourlySessionCleanup() throws Exception {
		IndexLayer indexLayer = createIndexLayer();
		SessionIndex sessionIndex = indexLayer.openGlobalIndex(SessionIndex.class);
		// This session's time lies two days in the past, beyond the one-day limit the cleanup
		// keeps.
		String expired = sessionIndex.createSession("admin", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		// This one lies only an hour in the past, so the cleanup must keep it.
		String recent = sessionIndex.createSession("admin", System.currentTimeMillis() - 3600 * 1000L);

		PeriodicMaintenanceJobRegistry registry = new PeriodicMaintenanceJobRegistry();
		// The cron pattern "0 * * * *" fires at minute 0 of every hour.
		registry.addScheduledTrigger("0 * * * *", OutdatedSessionCleanupTrigger.class);
		// At 10:01 the pattern does not match, so no trigger runs and the result is 0.
		assertEquals(0, registry.runDueTriggers(indexLayer, LocalDateTime.of(2026, 1, 1, 10, 1)));
		// Both sessions are still stored after the run that did nothing.
		assertEquals(List.of(expired, recent).size(), sessionIndex.getAllKeys().size());
		// At 10:00 the pattern matches, so the single registered trigger runs and the result is 1.
		assertEquals(1, registry.runDueTriggers(indexLayer, LocalDateTime.of(2026, 1, 1, 10, 0)));
		// Only the session from an hour ago remains after the cleanup.
		assertEquals(List.of(recent), sessionIndex.getAllKeys());
	}
}
