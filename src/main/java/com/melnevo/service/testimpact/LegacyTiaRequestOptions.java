/*
 * Collects the query parameters of the legacy test impact endpoints and converts them into
 * TiaRequestOptions, adding a trailing true argument that these parameters never set.
 */
package com.melnevo.service.testimpact;

import com.melnevo.service.testimpact.prioritization.strategies.ETestPrioritizationStrategy;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

public class LegacyTiaRequestOptions {

    /**
     * When absent, the default string "1" is converted into the descriptor.
     */
    @QueryParam("baseline")
    @DefaultValue("1")
    @Parameter(description = "The baseline timestamp (inclusive).")
    private UnresolvedCommitDescriptor baselineCommit;

    @QueryParam("end")
    @Parameter(description = "The end timestamp (inclusive).", required = true)
    private UnresolvedCommitDescriptor endCommit;

    @QueryParam("partitions")
    @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
    private Set<String> partitions;

    /**
     * The default names a constant of ETestPrioritizationStrategy and is converted by name.
     */
    @QueryParam("prioritizationStrategy")
    @Parameter(description = "The name of the test prioritization strategy")
    @DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
    private ETestPrioritizationStrategy prioritizationStrategy;

    @QueryParam("ensureProcessed")
    @Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has not "
            + "been processed yet and therefore data may not be up-to-date.")
    @DefaultValue("true")
    private boolean ensureProcessed;

    /**
     * Without a default value, an absent parameter leaves this primitive false.
     */
    @QueryParam("includeNonImpacted")
    @Parameter(description = "Append and prioritize non-impacted tests after impacted tests")
    private boolean includeNonImpactedTests;
    
    public TiaRequestOptions toTiaRequestOptions() {
                
        // The arguments are positional and must follow the constructor order of TiaRequestOptions;
        // the final true is fixed for every legacy request.
        return new TiaRequestOptions(baselineCommit, endCommit, partitions, prioritizationStrategy, ensureProcessed, includeNonImpactedTests, true);
        
    }
}
