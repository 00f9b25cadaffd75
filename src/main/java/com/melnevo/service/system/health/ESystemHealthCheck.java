/*
 * Answers health checks with a status and message pair built by the shared error, warn and ok
 * helpers, which map to CRITICAL, WARNING and OK. One constant compares free space on the index
 * data directories against fixed gigabyte limits. The other checks that a license is present and
 * inside its validity window, and that it is not close to expiry. Callers iterate over the
 * constants and call performCheck on each, so adding a constant adds a check to every unfiltered
 * request.
 */
package com.melnevo.service.system.health;

import com.melnevo.index.monitoring.MonitoringDataUploadTrigger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/** Health checks for monitoring the system status. */
public enum ESystemHealthCheck {

    /** Checks if the partitions on which index data is stored have sufficient free disk space. */
    DISK {
        // Scans the paths twice, first against the critical limit and then against the warning
        // limit, and returns on the first hit. Because of this, a path below 1 GB yields CRITICAL
        // even if an earlier path is only below 2 GB. For example, with A at 1.5 GB and B at 0.5
        // GB the first loop stops at B, and the message names B alone.
        @Override
        public Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo serviceInfo)
                throws StorageException {
            try {
                // Only the second element of each pair, the path, is used here.
                PairList<String, Path> pathsToCheck = MonitoringDataUploadTrigger.getPathsToCheck(serviceInfo.getIndexLayer());

                long criticalDiskLevelGigabytes = 1;
                for (Path path : pathsToCheck.extractSecondList()) {
                    if (limitExceeded(criticalDiskLevelGigabytes, path)) {
                        return error(createDiskSpaceLowMessage(criticalDiskLevelGigabytes, path));
                    }
                }

                long warningDiskLevelGigabytes = 2;
                for (Path path : pathsToCheck.extractSecondList()) {
                    if (limitExceeded(warningDiskLevelGigabytes, path)) {
                        return warn(createDiskSpaceLowMessage(warningDiskLevelGigabytes, path));
                    }
                }

                return ok("Disk space is ok");
            } catch (IOException e) {
                // IOException from the file store lookups is wrapped because performCheck declares
                // only StorageException.
                throw new StorageException(e);
            }
        }

        private String createDiskSpaceLowMessage(long levelGigabytes, Path path) {
            return "Disk space for directory " + path + " is below " + levelGigabytes + " GB";
        }

        // A path that does not exist, or whose resolved real path does not exist, never counts as
        // below the limit. The space is read from the file store of the real path, after symbolic
        // links are resolved. The limit in bytes is levelGigabytes times 2^30, so level 2 means
        // 2147483648 bytes.
        private boolean limitExceeded(long levelGigabytes, Path path) throws IOException {
            return Files.exists(path) && Files.exists(path.toRealPath())
                    && Files.getFileStore(path.toRealPath()).getUsableSpace() < levelGigabytes * 1073741824L;
        }

    },

    /** Checks if a valid license can be found. */
    LICENSE {

        // The tests run in a fixed order: a missing license, then a start date still in the
        // future, then an expiry already past, then fewer than 30 days left. The first that
        // matches decides the result. For example, a validTo ten days ahead gives daysLeft 10,
        // which returns a warning; the day count is whatever DateUtils.diffDays yields.
        @Override
        public Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo serviceInfo) {
            License license = LicenseManager.getInstance().getLicense();

            if (license == null) {
                return error("No valid license found!");
            }

            Date now = DateUtils.getNow();
            if (now.before(license.getValidFrom())) {
                return error("License not yet valid!");
            }

            if (license.getValidTo().before(now)) {
                return error("License expired!");
            }

            long daysLeft = DateUtils.diffDays(now, license.getValidTo());
            int daysLeftThreshold = 30;
            if (daysLeft < daysLeftThreshold) {
                return warn("License will expire in less than " + daysLeft + " days");
            }

            return ok("Valid license found with " + daysLeft + " days left");
        }
    };

    /**
     * Performs the check. Returns a status and a message describing the result.
     */
    public abstract Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo serviceInfo)
            throws StorageException;

    /** Returns an error result. */
    private static Pair<EHealthCheckStatus, String> error(String msg) {
        // SystemHealthCheckService ranks these statuses by ordinal to find the worst one, so the
        // constant chosen here decides how a result ranks.
        return new Pair<>(EHealthCheckStatus.CRITICAL, msg);
    }

    /** Returns a warning result. */
    private static Pair<EHealthCheckStatus, String> warn(String msg) {
        return new Pair<>(EHealthCheckStatus.WARNING, msg);
    }

    /** Returns a non-error (but not necessarily positive) result. */
    private static Pair<EHealthCheckStatus, String> ok(String msg) {
        return new Pair<>(EHealthCheckStatus.OK, msg);
    }

}
