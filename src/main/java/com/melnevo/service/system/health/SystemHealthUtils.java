package com.melnevo.service.system.health;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.BadRequestException;

import org.solmerio.lib.commons.enums.EnumUtils;

public class SystemHealthUtils {

	/**
	 * Resolves a user defined list of checks or metrics to identify.
	 * Returns a list of all valid ones. If the list of identifiers is empty, returns a list of all options.
	 */
	public static <E extends Enum<E>> List<E> determineChecksOrMetrics(List<String> checkOrMetricParameters,
			Class<E> clazz) {
		// A null or empty list selects every constant in declaration order.
		if (checkOrMetricParameters == null || checkOrMetricParameters.size() == 0) {
			return Arrays.asList(clazz.getEnumConstants());
		}

		List<E> checksOrMetrics = new ArrayList<>();
		for (String parameter : checkOrMetricParameters) {
			// Matching ignores case and duplicates are kept. The first unknown name raises
			// BadRequestException, which JAX-RS turns into a 400 response.
			E checkOrMetric = EnumUtils.valueOfIgnoreCase(clazz, parameter);
			if (checkOrMetric == null) {
				throw new BadRequestException("Unknown check/metric name: " + parameter);
			}
			checksOrMetrics.add(checkOrMetric);
		}
		return checksOrMetrics;
	}

}
