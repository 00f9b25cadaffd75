/*
 * Read-only REST endpoints over a project's issue index. They fetch a single issue by id, with the
 * id matched regardless of case. They also return the issue count, the list of all ids, a filtered
 * issue list and autocompletion matches on issue keys. Each endpoint opens the issue index for its
 * own call and only reads from it.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.service.autocomplete.EntityFilterHelper;
import com.melnevo.service.autocomplete.IAutocompletionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service class to get issues by their ids.
 */
@Path("api/projects/{project}/issues")
public class IssueService extends IssueServiceBase implements IAutocompletionService<String> {

    @GET
    @Operation(
            summary = "Get issue",
            description = "Retrieves an issue by ID.",
            tags = "Issues",
            responses = {
                    @ApiResponse(responseCode = "404", description = "The issue with given ID could not be found.")
            }
    )
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("{issueId}")
    public UserResolvedMelnevoIssue getIssue(@Parameter(description = "ID of the issue to retrieve") @PathParam("issueId") String issueId) throws StorageException {
        IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
        List<String> allKeys = issueIndex.getAllKeys();
        // Scans every key and replaces the requested id with the stored spelling of any key that
        // matches it ignoring case. Example: "abc-1" becomes "ABC-1". If several keys differ only
        // in case, the last one in key order wins.
        for (String key : allKeys) {
            if (issueId.equalsIgnoreCase(key)) {
                issueId = key;
            }
        }
        // When no key matched, the id keeps its original spelling and the exact lookup then yields
        // null, which becomes a 404.
        MelnevoIssue issue = issueIndex.getValue(issueId);
        if (issue == null) {
            throw new NotFoundException("The issue with ID '" + issueId + "' could not be found!");
        }
        // The assignee is resolved through the global user alias lookup before the issue is
        // returned.
        return new UserResolvedMelnevoIssue(issue, UserAliasLookup.createInstance(getGlobalStorageSystem()));
    }

    @GET
    @Path("count")
    @Operation(
            summary = "Get issue count",
            description = "Retrieves the overall issue count.",
            tags = "Issues"
    )
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public int getIssueCount() throws StorageException {
        IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
        // Counts all keys in the index; no filters are applied.
        return issueIndex.getAllKeys().size();
    }

    @GET
    @Operation(
            summary = "Get issues",
            description = "Retrieves the available issues filtered by given parameters.",
            tags = "Issues"
    )
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<MelnevoIssue> getIssuesByIdAndSorted(@BeanParam IssueServiceQueryOptions parameters) throws StorageException {
        // Filtering and sorting are done by applyIssueFilters using the bean parameters, starting
        // from every key in the index.
        List<String> issues = openProjectIndex(IssueIndex.class, null).getAllKeys();
        return applyIssueFilters(issues, parameters);
    }

    @GET
    @Path("ids")
    @Operation(
            summary = "Get issue IDs",
            description = "Gets issue IDs of all available issues.",
            tags = "Issues"
    )
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<String> getIssueIds() throws StorageException {
        IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
        return issueIndex.getAllKeys();
    }

    /**
     * Finds all issue keys that match the given search token, regex and filters the retrieved set returning at most
     * max_matches results.
     */
    @Override
    @GET
    @Path("find")
    @ServiceType(EServiceType.WEB_UI)
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public Collection<String> findWithAutocompletion(
            @QueryParam("token") String searchQuery,
            @QueryParam("regex") boolean regex,
            @QueryParam("max_matches") @DefaultValue("50") int maxResults
    ) throws StorageException {
        // A null or empty token returns an empty list without opening the index.
        if (StringUtils.isEmpty(searchQuery)) {
            return Collections.emptyList();
        }
        EntityFilterHelper<String> entityFilterHelper = new EntityFilterHelper<>();
        IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
        // Passes all keys, the token, the regex flag, the limit (50 when it is absent) and natural
        // string ordering to EntityFilterHelper, then collects the resulting stream into a list.
        return entityFilterHelper.filter(issueIndex.getAllKeys(), searchQuery, regex, maxResults,
                Comparator.naturalOrder()).collect(Collectors.toList());
    }
}
