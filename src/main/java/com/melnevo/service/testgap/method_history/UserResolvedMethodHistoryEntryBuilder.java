/*
 * Collects the fields of a resolved method history entry and creates the entry in build. Origin
 * path, origin method name and test partition are optional and stay null unless their setters are
 * called; each setter returns the builder for chaining and may be called in any order. The alias
 * lookup is given only to build, so the author is resolved at that point, not when the builder is
 * made.
 */
package com.melnevo.service.testgap.method_history;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Builder for {@link UserResolvedMethodHistoryEntry} objects.
 */
public class UserResolvedMethodHistoryEntryBuilder {

    private final CommitDescriptor commit;
    private final String uniformPath;
    private OffsetBasedRegion region;
    private final int startLine;
    private final int endLine;
    private final String methodName;
    private RepositoryLogEntry repositoryLog;
    private final EMethodChangeType methodChangeType;
    /**
     * Passed to the entry as is, so an unset value reaches the constructor as null.
     */
    private String testPartition = null;
    private String originPath = null;
    private String originMethodName = null;

    public UserResolvedMethodHistoryEntryBuilder(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region,
            int startLine, int endLine, String methodName, RepositoryLogEntry repositoryLog,
            EMethodChangeType methodChangeType) {
        this.commit = commit;
        this.uniformPath = uniformPath;
        this.startLine = startLine;
        this.endLine = endLine;
        this.methodName = methodName;
        this.repositoryLog = repositoryLog;
        this.methodChangeType = methodChangeType;
        this.region = region;
    }

    public UserResolvedMethodHistoryEntryBuilder setOriginPath(String originPath) {
        this.originPath = originPath;
        return this;
    }

    public UserResolvedMethodHistoryEntryBuilder setOriginMethodName(String originMethodName) {
        this.originMethodName = originMethodName;
        return this;
    }

    public UserResolvedMethodHistoryEntryBuilder setTestPartition(String testPartition) {
        this.testPartition = testPartition;
        return this;
    }

    /**
     * Each call creates a new entry and resolves the author again with the given lookup; the
     * builder is not changed, so it can build more than once.
     */
    public UserResolvedMethodHistoryEntry build(UserAliasLookup userAliasLookup) {
        return new UserResolvedMethodHistoryEntry(commit, uniformPath, region, startLine, endLine, methodName,
                repositoryLog, methodChangeType, originPath, originMethodName, testPartition, userAliasLookup);
    }
}
