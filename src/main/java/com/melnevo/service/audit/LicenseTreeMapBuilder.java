package com.melnevo.service.audit;

import java.awt.Color;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

/**
 * Builds the tree map of the copyright licenses of files: a file whose license comment names a customer license is
 * green; another license is a hit, colored by its criticality; a file without license gets the base color.
 */
public class LicenseTreeMapBuilder extends TreeMapBuilderBase {

	/** The colors of licenses that are no customer license, by criticality. */
	private static final Color[] CRITICALITY_COLORS = { Color.RED, Color.ORANGE, Color.YELLOW };

	/** The base color, for files without license. */
	private final Color baseColor;

	/** The customer's licenses. */
	private final Set<String> customerLicenses;

	/** The licenses of the files. */
	private final CopyrightLicenseIndex licenseIndex;

	/** Constructor. */
	public LicenseTreeMapBuilder(Pattern includePattern, Pattern excludePattern, MetricDirectoryIndex metricIndex,
			MetricDirectorySchema schema, int areaMetricIndex, int colorMetricIndex, Object colorMetricDefaultValue,
			Color baseColor, Set<String> customerLicenses, CopyrightLicenseIndex licenseIndex) {
		super(includePattern, excludePattern, metricIndex, schema, areaMetricIndex);
		this.baseColor = baseColor;
		this.customerLicenses = customerLicenses;
		this.licenseIndex = licenseIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected Color determineColor(String uniformPath, MetricDirectoryEntry entry) throws TreeMapBuilderException {
		LicenseInfoElement license = getLicense(uniformPath);
		if (license == null) {
			legend.put("No license", baseColor);
			return baseColor;
		}
		// Matching is done on the license comment text: if it contains any of the customer license
		// strings, the file is green whatever its criticality.
		if (StringUtils.containsOneOf(license.getComment(), customerLicenses)) {
			legend.put("Customer license", Color.GREEN);
			return Color.GREEN;
		}
		Color color = CRITICALITY_COLORS[license.getCriticality().ordinal()];
		// The legend is keyed by license name, so each distinct license gets its own entry.
		legend.put(license.getLicense(), color);
		return color;
	}

	/** {@inheritDoc} A license that is no customer license is a hit. */
	@Override
	protected int countHits(String uniformPath) throws TreeMapBuilderException {
		LicenseInfoElement license = getLicense(uniformPath);
		// Mirrors determineColor: no license or a customer license gives 0, any other license 1,
		// so a file never has more than one hit.
		if (license == null || StringUtils.containsOneOf(license.getComment(), customerLicenses)) {
			return 0;
		}
		return 1;
	}

	/** Returns the license of the file, or null. */
	private LicenseInfoElement getLicense(String uniformPath) throws TreeMapBuilderException {
		try {
			return licenseIndex.getValue(uniformPath);
		} catch (StorageException e) {
			// Storage failures are rethrown as tree map builder failures that carry the path,
			// because the overridden methods may throw only that checked type.
			throw new TreeMapBuilderException("Could not read the license of " + uniformPath, e);
		}
	}
}
