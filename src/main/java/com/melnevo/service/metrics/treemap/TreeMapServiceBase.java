/*
 * Template of the tree map services. process checks read permission, cleans the target path,
 * resolves the history option, stores the request's options in treemapRequestOptions, lets the
 * subclass build the tree, lays it out with MixedTreeMapAlgorithm and serializes it. The options
 * are loaded before computeTreemapNode runs, so subclasses can read them there; the field holds
 * the options of the latest request.
 */
package com.melnevo.service.metrics.treemap;

import java.awt.geom.Rectangle2D;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

/**
 * Base of the services that answer with a tree map of the files below the path after the service id, laid out in a
 * rectangle of the requested width and height.
 */
public abstract class TreeMapServiceBase<T extends ITreeMapNode<?>> extends AnalysisAwareQueryBasedCachingService {

	/** The width and height of the layout where none is given. */
	public static final int DEFAULT_SIZE = 800;

	/** The tree map options of the request. */
	protected TreeMapRequestOptions treemapRequestOptions;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		// The trailing slash is removed after cleaning, e.g. "src/main/" becomes "src/main".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		loadTreemapParameters(query);
		try {
			T treemap = computeTreemapNode(uniformPath, historyAccessOption);
			// The layout is done on the complete tree, in the rectangle from the width and height
			// parameters, before it is serialized.
			new MixedTreeMapAlgorithm().layout(treemap, getDimension(query));
			return serializeObjectToHttp(treemap, query);
		} catch (TreeMapBuilderException e) {
			// A builder failure caused by storage is an internal error; any other is a bad request
			// with the cause's message if there is a cause, else the exception's own.
			if (e.getCause() instanceof StorageException) {
				throw new InternalServiceException("Exception during creation of treemap.", e);
			}
			// The request does not fit the data, e.g. an issue query that does not parse.
			throw new BadRequestException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage(), e);
		}
	}

	/** Reads the tree map options of the request. */
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The schema is looked up for the raw target, not the cleaned path.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(query.getTarget(),
				getProjectStorageSystem());
		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema, false);
	}

	/** Builds the tree map of the files below the path. */
	protected abstract T computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException;

	/** Returns the rectangle of the layout from the "width" and "height" parameters. */
	public static Rectangle2D getDimension(HttpQuery query) {
		// Each missing parameter defaults to DEFAULT_SIZE, i.e. 800.
		return new Rectangle2D.Double(0, 0, query.getIntParameter("width", DEFAULT_SIZE),
				query.getIntParameter("height", DEFAULT_SIZE));
	}
}
