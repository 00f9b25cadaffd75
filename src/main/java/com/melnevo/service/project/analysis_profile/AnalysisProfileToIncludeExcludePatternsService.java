/*
 * Maps each language of a profile to an include pattern for each of its file extensions and leaves
 * the exclude list empty.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.IncludeExcludePatterns;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;

/** Derives the file patterns of a connector from the languages of an analysis profile. */
public class AnalysisProfileToIncludeExcludePatternsService {

	/** Returns the patterns that include the files of the profile's languages (by file extension) and exclude none. */
	public static IncludeExcludePatterns getDefaultIncludeExcludePatterns(AnalysisProfile analysisProfile) {
		List<String> included = new ArrayList<>();
		for (ELanguage language : analysisProfile.getLanguages()) {
			for (String extension : language.getFileExtensions()) {
				// Example: the extension "java" gives "**.java". Languages that share an extension
				// produce duplicate patterns, since nothing removes them.
				included.add("**." + extension);
			}
		}
		return new IncludeExcludePatterns(included, new ArrayList<>());
	}
}
