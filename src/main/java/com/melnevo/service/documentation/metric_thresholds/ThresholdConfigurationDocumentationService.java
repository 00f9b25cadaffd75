/*
 * Serves a global GET endpoint that turns one stored metric threshold configuration into a
 * Markdown document, returned as a file download. The process method checks the HTTP method, then
 * handleGetQuery fetches the configuration named by the "threshold" query parameter from the
 * global metric threshold configuration index. It renders that configuration through a Layouter
 * backed by a MarkdownLayout and wraps the text with a download header. A missing parameter or an
 * unknown configuration name ends in a BadRequestException before any layout work is done.
 */
package com.melnevo.service.documentation.metric_thresholds;

import com.melnevo.service.documentation.layout.Layouter;
import com.melnevo.service.documentation.layout.MarkdownLayout;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Creates a threshold configuration document in Markdown format.
 */
@ASolmeRioService(id = ThresholdConfigurationDocumentationService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.CORE)

@ASolmeRioServiceDoc(description = "Returns documentation of a threshold configuration.")

@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Threshold configuration document", description = "The method returns a document describing the specified threshold configuration. ")


@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = ThresholdConfigurationDocumentationService.PARAMETER_THRESHOLD, description = "Name of the threshold configuration for which the documentation should be generated", required = true)


public class ThresholdConfigurationDocumentationService extends SolmeRioServiceBase {
	/** Service ID */
	public static final String SERVICE_NAME = "threshold-configuration-documentation";

	/** Name of the threshold configuration parameter */
	protected static final String PARAMETER_THRESHOLD = "threshold";

	/** Handles GET queries; other methods are rejected. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method check runs before the index is opened, so a request with any method other
		// than GET is stopped without reading storage.
		query.checkMethod(EHttpMethod.GET);
		return handleGetQuery(query);
	}

	/**
	 * Reads and returns a configuration in the Markdown format, describing the current set of thresholds
	 */
	private HttpResult handleGetQuery(HttpQuery query) throws StorageException, ServiceException {
		// The lookup either returns a configuration or throws, so the layout steps below never see
		// null.
		MetricThresholdConfiguration configuration = getMetricThreshold(query);
		Layouter layouter = new Layouter(new MarkdownLayout());
		ThresholdDocumentation thresholdDocumentation = new ThresholdDocumentation(configuration.getName(),
				configuration);
		// The Layouter's MarkdownLayout decides the output format; the returned string is the
		// complete document body.
		String thresholdProfileDocumentation = thresholdDocumentation.layout(layouter);
		// The download file name is built from the configuration name plus the "md" extension.
		return createTextResult(thresholdProfileDocumentation,
				HttpResult.getFileDownloadHeader(configuration.getName(), "md"));
	}

	/** Returns the metric threshold requested by the user */
	private MetricThresholdConfiguration getMetricThreshold(HttpQuery query) throws StorageException, BadRequestException {
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = this.openGlobalIndex(
				MetricThresholdConfigurationIndex.class,
				null);
		// The parameter is read only after the index is opened, so a request without it still
		// opens the index before failing.
		String configurationName = query.getStringParameter(PARAMETER_THRESHOLD);
		// A null value means the parameter is absent from the query; this is rejected as a bad
		// request rather than looked up.
		if(configurationName == null) {
			throw new BadRequestException("No parameter 'threshold' provided.");
		}
		MetricThresholdConfiguration thresholds = metricThresholdConfigurationIndex.getConfigurationWithoutLoadingBaseConfiguration(
				configurationName);

		// A null result means no configuration with that name exists; this is reported as a bad
		// request naming the configuration in quotes.
		if(thresholds == null) {
			throw new BadRequestException("Threshold configuration '" + configurationName + "' not found.");
		}

		return thresholds;
	}
}
