/*
 * Reports groups of numeric metrics, one group per constant, as pairs of name suffix and value.
 * The metric services join these with the constant's namePrefix to form full names. The sources
 * are worker cluster status, the license and user indexes, the project index and the product
 * version. Each call reads the indexes again through the given service info, so values reflect
 * storage at request time.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.usage_data.UsageDataCollector;

import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/** Metrics for system health monitoring. */
public enum ESystemHealthMetric {

    /** Status metrics for workers. */
    WORKERS("workers") {
        // Sums worker counts and loads over all clusters, then divides the summed load by the
        // total worker count, not by the number of clusters. Math.max(1, …) keeps the divisor at
        // least 1 when there are no workers. For example, clusters (2 workers, load 50) and (3
        // workers, load 100) give count 5 and load 150 / 5 = 30.
        @Override
        public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo serviceInfo) throws StorageException {
            List<WorkerClusterStatus> clusterStatuses = serviceInfo.getGlobalStorageSystem()
                    .openGlobalIndex(WorkerIndex.class, null).getWorkerClusterStatusAccess().listAll();

            int workerCount = 0;
            double totalLoadPercentage = 0.0;

            for (WorkerClusterStatus clusterStatus : clusterStatuses) {
                workerCount += clusterStatus.getWorkerCount();
                totalLoadPercentage += clusterStatus.getWorkerLoad();
            }

            PairList<String, Double> statusValues = PairList.from("count", (double) workerCount);
            statusValues.add("load", (totalLoadPercentage / Math.max(1, workerCount)));

            return statusValues;
        }
    },

    /** User metrics. */
    USERS("users") {
        // The licensed value stays 0 when no license is present. The three active counts pass
        // windows of 1, 30 and 365 days, converted to milliseconds, over the same list of
        // last-activity timestamps. The dotted and hyphenated suffixes appear unchanged in the
        // plain metrics output but become underscores in the Prometheus output.
        @Override
        public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo serviceInfo) throws StorageException {
            int availableUsers = 0;
            if (LicenseManager.getInstance().getLicense() != null) {
                availableUsers = LicenseManager.getInstance().getLicense().getNumUsers();
            }
            PairList<String, Double> metrics = PairList.from("licensed", (double) availableUsers);
            UserIndex userIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null);
            metrics.add("enabled", (double) userIndex.getEnabledUserCount());

            UserLastActivityIndex lastActivityIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(UserLastActivityIndex.class, null);
            List<Long> lastActivityTimes = lastActivityIndex.getAllEntries().extractSecondList();
            metrics.add("active.last-day", (double) UsageDataCollector.calculateActiveUsers(DateUtils.daysToMilliseconds(1), lastActivityTimes));
            metrics.add("active.last-month", (double) UsageDataCollector.calculateActiveUsers(DateUtils.daysToMilliseconds(30), lastActivityTimes));
            metrics.add("active.last-year", (double) UsageDataCollector.calculateActiveUsers(DateUtils.daysToMilliseconds(365), lastActivityTimes));

            return metrics;
        }
    },

    /** Project metrics. */
    PROJECTS("projects") {
        @Override
        public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo serviceInfo) throws StorageException {
            // The count is the number of entries the project index holds.
            ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
            int projectCount = projectIndex.getAllEntries().size();
            return PairList.from("count", (double) projectCount);
        }
    },

    /** Melnevo version metrics. */
    VERSION("version") {
        @Override
        public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) {
            // The empty suffix makes both name builders emit the prefix alone, so this metric is
            // named just "version".
            return PairList.from("", (double) EMelnevoVersion.CURRENT_VERSION.toMetric());
        }
    };

    /**
     * Forms the first segment of every metric name this constant produces.
     */
    private final String namePrefix;

    ESystemHealthMetric(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    /**
     * Reports a set of metric data.
     *
     * @return a pair list where the first entry is a suffix for the metrics name and the second the numeric value.
     */
    public abstract PairList<String, Double> reportMetrics(ISolmeRioServiceInfo serviceInfo)
            throws StorageException;

}
