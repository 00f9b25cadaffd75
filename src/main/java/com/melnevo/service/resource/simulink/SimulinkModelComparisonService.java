/*
 * Answers a GET request naming two Simulink subsystems, each given by a model's uniform path and
 * an element location, with the block ids the two have in common. Both subsystems are looked up in
 * the clone fragment index in a single call, and the fragment hashes found on both sides form the
 * set of shared hashes. Each side is then filtered to its fragments with a shared hash, and their
 * block names become ids under that side's location. The two id lists are returned as a JSON
 * object with the keys leftIds and rightIds.
 */
package com.melnevo.service.resource.simulink;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.simulink.clones.SimulinkCloneFragment;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.melnevo.service.resource.simulink.SimulinkModelComparisonService.*;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** SolmeRioService calculating the elements common to two Simulink model subsystems. */
@ASolmeRioService(id = "simulink-compare/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the comparison information for two subsystems.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SimulinkModelComparisonResult", description = "Returns the result of the comparison of two subsystems of the models.")
@ASolmeRioServiceParameterDocs({
		// Parameter names come from the constants declared in the class body, which the static
		// import of this class makes usable inside its own annotation.
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, required = true, name = LEFT_MODEL_UNIFORM_PATH_PARAMETER, description = "The uniform path of the left model in the comparison."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, required = true, name = RIGHT_MODEL_UNIFORM_PATH_PARAMETER, description = "The uniform path of the right model in the comparison."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, required = true, name = LEFT_LOCATION_PARAMETER, description = "The location (id) of the left subsystem element in the comparison."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, required = true, name = RIGHT_LOCATION_PARAMETER, description = "The location (id) of the right subsystem element in the comparison."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class SimulinkModelComparisonService extends SolmeRioServiceBase {

	/** Service parameter for the uniform path of the left model. */
	final static String LEFT_MODEL_UNIFORM_PATH_PARAMETER = "left-path";
	/** Service parameter for the model element (path) of the left model. */
	final static String LEFT_LOCATION_PARAMETER = "left-location";
	/** Service parameter for the uniform path of the right model. */
	final static String RIGHT_MODEL_UNIFORM_PATH_PARAMETER = "right-path";
	/** Service parameter for the model element (path) of the right model. */
	final static String RIGHT_LOCATION_PARAMETER = "right-location";

	// Rejects any method other than GET and checks read permission before any parameter is read or
	// any index is opened, so a refused request touches no project data.
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		getPermissions().checkReadCurrentProject();

		String leftUniformPath = query.getRequiredStringParameter(LEFT_MODEL_UNIFORM_PATH_PARAMETER);
		String rightUniformPath = query.getRequiredStringParameter(RIGHT_MODEL_UNIFORM_PATH_PARAMETER);
		String leftLocation = query.getRequiredStringParameter(LEFT_LOCATION_PARAMETER);
		String rightLocation = query.getRequiredStringParameter(RIGHT_LOCATION_PARAMETER);

		// Each index in this request is read with the history option taken from the query, which
		// lets the documented t parameter choose the point in time.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		SimulinkCloneFragmentIndex fragmentIndex = openProjectIndex(SimulinkCloneFragmentIndex.class,
				historyAccessOption);
		List<String> rawKeys = Arrays.asList(SimulinkCloneFragment.buildRawKey(leftUniformPath, leftLocation),
				SimulinkCloneFragment.buildRawKey(rightUniformPath, rightLocation));
		// Both sides are fetched in one call. Taking elements 0 and 1 relies on the result having
		// one list per raw key, in the order of rawKeys.
		List<List<SimulinkCloneFragment>> fragmentLists = fragmentIndex.getFragmentsForRawKeys(rawKeys);
		List<SimulinkCloneFragment> leftFragments = fragmentLists.get(0);
		List<SimulinkCloneFragment> rightFragments = fragmentLists.get(1);
		List<MD5Digest> leftHashes = CollectionUtils.map(leftFragments, SimulinkCloneFragment::getHash);
		List<MD5Digest> rightHashes = CollectionUtils.map(rightFragments, SimulinkCloneFragment::getHash);
		// Only hashes present on both sides survive. For example, left hashes {h1, h2} and right
		// hashes {h2, h3} give {h2}; if either side has no fragments, the set is empty and both id
		// lists come back empty.
		Set<MD5Digest> commonHashes = CollectionUtils.intersectionSet(leftHashes, rightHashes);
		List<String> leftElementIds = getIdsOfCommonFragments(leftFragments, leftLocation, commonHashes);
		List<String> rightElementIds = getIdsOfCommonFragments(rightFragments, rightLocation, commonHashes);

		return serializeObjectToHttp(new SimulinkModelComparisonResult(leftElementIds, rightElementIds), query);
	}

	// Keeps the fragments whose hash is shared, takes all their block names, drops repeated names
	// and prefixes each with the location. For example, location "M/Sub" with names Gain, Sum and
	// Gain yields "M/Sub/Gain" and "M/Sub/Sum". Order follows the fragment order first and then
	// each fragment's name order.
	private static List<String> getIdsOfCommonFragments(List<SimulinkCloneFragment> fragments, String location,
			Set<MD5Digest> commonHashes) {
		return fragments.stream().filter(fragment -> commonHashes.contains(fragment.getHash()))
				.flatMap(fragment -> fragment.getBlockNames().stream()).distinct().map(name -> location + "/" + name)
				.collect(Collectors.toList());
	}

	/** JSON response for {@link SimulinkModelComparisonService}. */
	@ExportToTypeScript
	static class SimulinkModelComparisonResult {
		/**
		 * The field and the constructor parameter annotations share these key constants, so
		 * writing and reading the JSON always use the same property names.
		 */
		private static final String LEFT_IDS_PROPERTY = "leftIds";
		private static final String RIGHT_IDS_PROPERTY = "rightIds";
		/** Common fragments in the left model. */
		@JsonProperty(LEFT_IDS_PROPERTY)
		final List<String> leftIds;
		/** Common fragments in the right model. */
		@JsonProperty(RIGHT_IDS_PROPERTY)
		final List<String> rightIds;

		/**
		 * Because both fields are final, this annotated constructor is how Jackson rebuilds the
		 * object from JSON.
		 */
		@JsonCreator
		public SimulinkModelComparisonResult(@JsonProperty(LEFT_IDS_PROPERTY) List<String> leftElementIds,
				@JsonProperty(RIGHT_IDS_PROPERTY) List<String> rightElementIds) {
			leftIds = leftElementIds;
			rightIds = rightElementIds;
		}

	}

}
