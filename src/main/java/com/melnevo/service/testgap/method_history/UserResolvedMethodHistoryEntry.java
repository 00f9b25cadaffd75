/*
 * Extends the base method history entry with a resolved user for the commit author. The first
 * constructor builds the entry from a repository log entry and resolves its author through the
 * alias lookup when the object is created. The second constructor is used by Jackson: it takes the
 * log data as flat fields and the user as already serialized, so no lookup runs during
 * deserialization. The resolved user is final and has no getter here; it is exposed through the
 * annotated JSON property.
 */
package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.MethodHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A {@link MethodHistoryEntry} that resolves {@link User} instead of
 * {@link org.solmerio.engine.index.shared.RepositoryLogEntry}.
 */
@ExportToTypeScript
public class UserResolvedMethodHistoryEntry extends MethodHistoryEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by the field annotation and the creator parameter, so the serialized and deserialized
     * property names stay identical.
     */
    private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";

    /** The user that authored the used repository log entry. */
    @JsonProperty(RESOLVED_AUTHOR_PROPERTY)
    private final User resolvedAuthor;

    public UserResolvedMethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region,
            int startLine, int endLine, String methodName, RepositoryLogEntry repositoryLog,
            EMethodChangeType methodChangeType, String originPath, String originMethodName, String testPartition,
            UserAliasLookup userAliasLookup) {
        super(commit, uniformPath, region, startLine, endLine, methodName, repositoryLog, methodChangeType, originPath,
                originMethodName, testPartition);

        // The author is resolved exactly once, from the log entry's author; a null repositoryLog
        // or userAliasLookup fails here.
        resolvedAuthor = userAliasLookup.resolveUserAndSanitize(repositoryLog.getAuthor());
    }

    /**
     * The base entry gets start and end offsets and the author, message, revision and repository
     * fields instead of region and log objects, and the resolved user is kept as given rather than
     * looked up again.
     */
    @JsonCreator
	public UserResolvedMethodHistoryEntry( //
			@JsonProperty("commit") CommitDescriptor commit, //
			@JsonProperty("uniformPath") String uniformPath, //
			@JsonProperty("startOffset") int startOffset, //
			@JsonProperty("endOffset") int endOffset, //
			@JsonProperty("startLine") int startLine, //
			@JsonProperty("endLine") int endLine, //
			@JsonProperty("methodName") String methodName, //
			@JsonProperty("author") String author, //
			@JsonProperty("message") String message, //
			@JsonProperty("revision") String revision, //
			@JsonProperty("repositoryIdentifier") String repositoryIdentifier,
			@JsonProperty("methodChangeType") EMethodChangeType methodChangeType,
			@JsonProperty("originPath") String originPath,
			@JsonProperty("originMethodName") String originMethodName,
			@JsonProperty("testPartition") String testPartition, //
            @JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor) {
        super(commit, uniformPath, startOffset, endOffset, startLine, endLine, methodName, author, message, revision,
		repositoryIdentifier, methodChangeType, originPath, originMethodName, testPartition);
		this.resolvedAuthor = resolvedAuthor;
    }
}
