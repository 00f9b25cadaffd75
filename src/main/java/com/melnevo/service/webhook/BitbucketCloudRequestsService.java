/*
 * Serves three Bitbucket Cloud app endpoints under one path: installation, uninstallation and
 * webhook events. Installation stores the posted installation in the global installation index.
 * Uninstallation and webhook requests first pass decodeAndVerifyJwtAuthorization, which reads the
 * Authorization header as 'JWT <token>'. It verifies the token with a validator built over that
 * same installation index. The webhook endpoint then dispatches on the X-Event-Key header to push
 * or pull request handlers, which schedule update triggers through the base class.
 */
package com.melnevo.service.webhook;

import com.atlassian.jwt.core.reader.NimbusJwtReaderFactory;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudChangeRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudJwtValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestUpdateTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.HashMap;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;

/**
 * The Bitbucket cloud sends an authenticated JWT token for incoming requests.
 * This service handles the request if it is successfully decoded and verified.
 * Updates the voting queue items for an updated merge request (e.g pull request).
 *
 */
@Path("api/bitbucket-cloud/app")
public class BitbucketCloudRequestsService extends GitManagementPlatformWebhookServiceBase {

	public BitbucketCloudRequestsService() {
		super(BitbucketCloudChangeRetriever.class);
	}

	/** Bitbucket cloud push event. */
	private static final String PUSH_EVENT = "repo:push";

	/** Bitbucket cloud pull request updates event fired whenever description get updated in a pull request e.g. */
	private static final String PULL_REQUEST_UPDATES_EVENT = "pullrequest:updated";

	/** Bitbucket cloud pull request fulfilled event. */
	private static final String PULL_REQUEST_FULFILLED_EVENT = "pullrequest:fulfilled";

	/** Bitbucket cloud pull request created event. */
	private static final String PULL_REQUEST_CREATED_EVENT = "pullrequest:created";

	/** Headers of the current request. */
	@Context
	private HttpHeaders requestHeaders;

	/**
	 * The global index is opened with a null second argument and the payload is added as received.
	 * Failures from opening or adding propagate as SolmeRioException; otherwise the answer is 200
	 * OK.
	 */
	@POST
	@Path("installed")
	@Operation(summary = "Installs the Bitbucket Cloud app.", description = "Handles the incoming request from the Bitbucket cloud for installing the app and adds the installation in the index.", tags = {
			"Voting Connectors" })
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response handleInstallationEvent(
			@RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload)
			throws SolmeRioException {
		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class,
				null);
		installationIndex.addInstallation(installationPayload);

		return Response.ok().build();
	}

	@POST
	@Path("uninstalled")
	@Operation(summary = "Un-installs the Bitbucket Cloud app.", description = "Handles the incoming request from the Bitbucket cloud for un-installing the app and removes the installation from the index.", tags = {
			"Voting Connectors" })
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response handleUninstallationEvent(
			@RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload)
			throws SolmeRioException {
		// Verification runs first, so a missing or invalid token raises
		// javax.ws.rs.BadRequestException, which JAX-RS answers as 400, before any index is opened
		// or changed.
		decodeAndVerifyJwtAuthorization(requestHeaders.getHeaderString(HttpHeaders.AUTHORIZATION));
		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class,
				null);
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class, null);
		// The installation record is removed first. Then the access token stored under the
		// installation username and client key is removed, so both records tied to the
		// installation are dropped.
		installationIndex.removeInstallation(installationPayload);
		BitbucketUtils.removeInstallationToken(accessTokenIndex, installationPayload.getInstallationUsername(),
				installationPayload.getClientKey());
		return Response.ok().build();
	}

	/**
	 * Push and pull request events arrive as the same UpdatedPullRequestData type, and the event
	 * kind comes only from the X-Event-Key header.
	 */
	@POST
	@Path("web-hook")
	@Operation(summary = "Handles the incoming requests from the Bitbucket Cloud web hooks.", description = "Handles the incoming requests from the Bitbucket cloud web hooks and processes the request body depending on the event. The events "
			+ "which are handled by the service are 'repo:push', 'pullrequest:created', 'pullrequest:updated' and 'pullrequest:fulfilled'.", tags = {
					"Voting Connectors" })
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHookEvent(@HeaderParam("X-Event-Key") String eventKey, @Context HttpHeaders headers,
			@RequestBody BitbucketPullRequest.UpdatedPullRequestData pullRequestData) throws SolmeRioException {
		try {
			String authHeader = headers.getHeaderString(HttpHeaders.AUTHORIZATION);
			// Unlike uninstallation, a failed check here ends the request with 200 OK, and the
			// event is not processed.
			decodeAndVerifyJwtAuthorization(authHeader);

		} catch (BadRequestException e) {
			// Ignored: requests that fail verification are not processed, but are not treated as an error either.
			return Response.ok().build();
		}

		// Push goes to the repository-wide handler. Created, updated and fulfilled pull request
		// events all reschedule triggers for that single pull request.
		switch (eventKey) {
		case PUSH_EVENT:
			this.handlePushEvent(pullRequestData);
			break;
		case PULL_REQUEST_CREATED_EVENT:
		case PULL_REQUEST_UPDATES_EVENT:
		case PULL_REQUEST_FULFILLED_EVENT:
			this.handlePullRequestEvent(pullRequestData);
			break;
		default:
			break;
		}

		return Response.ok().build();
	}

	/** Given the payload from Bitbucket cloud, it schedules a trigger for updates to the given pull request. */
	private void handlePullRequestEvent(BitbucketPullRequest.UpdatedPullRequestData pullRequestPayload)
			throws SolmeRioException {

		// The repository full name and pull request id come from the nested data object, while the
		// push handler reads the repository name from the top level of the payload.
		scheduleMergeRequestUpdateTriggers(pullRequestPayload.getData().getRepositoryFullName(),
				pullRequestPayload.getData().getPullRequest().getId(),
				BitbucketCloudMergeRequestUpdateTrigger.class);
	}

	/** Updates the existing items based on the changes pushed to the repository. */
	private void handlePushEvent(BitbucketPullRequest.UpdatedPullRequestData pushPayload) throws SolmeRioException {
		String bitbucketRepository = pushPayload.getRepositoryFullName();

		// The repository full name is passed unchanged, with null as the last argument.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(bitbucketRepository, getIndexLayer(), null);
	}

	/** Decodes the authorization token and verifies the signature of the token. */
	private void decodeAndVerifyJwtAuthorization(String authHeader) {
		if (authHeader == null) {
			throw new BadRequestException("Invalid request: Missing authorization header for query");
		}

		// The header is split at the first space only. For example, 'JWT abc.def.ghi' gives
		// ['JWT', 'abc.def.ghi'], and any further spaces stay in the token. A header with no space
		// gives one part and is rejected.
		String[] authParts = authHeader.split(" ", 2);
		if (authParts.length < 2) {
			throw new BadRequestException("Invalid request: Invalid authorization header format for query");
		}

		// The scheme must be exactly 'JWT', case-sensitive, so 'Bearer' or 'jwt' is rejected.
		if (!authParts[0].equals("JWT")) {
			throw new BadRequestException("Invalid request: Invalid authorization type for query");
		}

		try {
			BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class,
					null);
			BitbucketCloudJwtValidator validator = new BitbucketCloudJwtValidator(installationIndex);

			// The one validator serves as both the issuer validator and the shared-secret source,
			// so issuer checks and secret lookup both go through the installation index.
			JwtReaderFactory jwtReaderFactory = new NimbusJwtReaderFactory(validator, validator);
			// The token picks the reader and is then read and verified. The empty map means no
			// extra claim verifiers are required beyond the library's own checks.
			jwtReaderFactory.getReader(authParts[1]).readAndVerify(authParts[1], new HashMap<>());
		} catch (JwtParseException | JwtVerificationException | JwtUnknownIssuerException
				| JwtIssuerLacksSharedSecretException | StorageException e) {
			// Parse, signature, unknown-issuer, missing-secret and storage failures all collapse
			// into one exception that carries the cause's message.
			throw new BadRequestException("JWT verification of query failed: " + e.getMessage(), e);
		}
	}

}
