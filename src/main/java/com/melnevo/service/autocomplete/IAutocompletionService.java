package com.melnevo.service.autocomplete;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Collection;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;

/**
 * Interface for all autocompletion services.
 */
public interface IAutocompletionService<T> {

    /** Returns all matching autocomplete entries based on given parameters. */
    @GET
    @Path("find")
    @ServiceType(EServiceType.WEB_UI)
    @Operation(summary = "Get autocompletion suggestions",
            description = "Gets autocompletion suggestions based on the input")
    Collection<T> findWithAutocompletion(
            @QueryParam("token") String token,
            @QueryParam("regex") boolean regex,
            @QueryParam("max_matches") @DefaultValue("50") int maxMatches) throws StorageException;

}
