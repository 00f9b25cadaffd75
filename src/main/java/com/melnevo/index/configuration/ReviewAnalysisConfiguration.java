/*
 * Names the code review analysis and tells from a project's stored configuration whether review
 * findings are switched on. Only the embedded profile is consulted, so a project whose
 * configuration merely names a stored profile reports false. The option must read "true", in any
 * letter case, in a group named GROUP_NAME within any of the profile's indicators.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The analysis of code reviews: findings that reviewers attach to code. A profile switches it on with the option
 * {@link #OPTION_NAME} set to "true" in its analysis group {@link #GROUP_NAME}.
 */
public class ReviewAnalysisConfiguration extends AnalysisConfigurationBase {

	/** The analysis group that configures review findings. */
	public static final String GROUP_NAME = "Code Review";

	/** The option that switches review findings on. */
	public static final String OPTION_NAME = "Review findings";

	/** {@inheritDoc} */
	@Override
	public String getName() {
		// The analysis is named after its group, so getName always returns GROUP_NAME.
		return GROUP_NAME;
	}

	/** Returns whether the profile of the project whose meta index is given switches review findings on. */
	public static boolean isCodeReviewFindingSupportEnabled(MetaIndex metaIndex) throws StorageException {
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		// A project without a stored configuration counts as disabled.
		AnalysisProfile profile = configuration == null ? null : configuration.getEmbeddedProfile();
		if (profile == null) {
			return false;
		}
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				// A missing option yields null, which never equals "true"; "TRUE" and "True" both
				// count.
				if (GROUP_NAME.equals(group.getName()) && "true".equalsIgnoreCase(group.getOptionValue(OPTION_NAME))) {
					return true;
				}
			}
		}
		return false;
	}
}
