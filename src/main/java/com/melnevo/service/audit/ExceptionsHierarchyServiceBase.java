/*
 * Shared base for the exception hierarchy services: it reads a project's languages and turns
 * custom exception definition findings into edges from subclass to superclass. getProjectLanguages
 * must be called first, because it stores the project storage system and the requested history
 * option in fields that every later index lookup reads. For one language, the code collects the
 * TYPE_ID findings whose file maps to that language. It takes the subclass name from the type
 * entity that starts at the finding's line, reads the superclass from the finding message and
 * qualifies it against the type index.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.exceptions_hierarchy.EExceptionSource;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeEdge;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A service returning the exceptions inheritance tree as dot format or SVG.
 */
public abstract class ExceptionsHierarchyServiceBase extends SolmeRioServiceBase {

	/** The storage system with which the service initially will be established. */
	protected SchemaAwareStorageSystem storageSystem;

	/** The history option that was specified by t parameter. */
	protected HistoryAccessOption historyOption;

	/**
	 * Each finding's type id is compared to this with equals, so it must match exactly, including
	 * the trailing period.
	 */
	protected static final String TYPE_ID = "Code Anomalies/Custom Exception Definition.";

	@Override
	public abstract HttpResult process(HttpQuery query) throws StorageException, ServiceException;

	/**
	 * Side effect: sets storageSystem and historyOption, which the rest of the request then uses.
	 */
	protected Set<ELanguage> getProjectLanguages(HttpQuery query) throws StorageException, BadRequestException {
		String projectId = getServiceInfo().getProjectId();
		storageSystem = getProjectStorageSystem(projectId);
		historyOption = determineHistoryOption(query);

		// The meta index is opened with null in place of historyOption, unlike the other index
		// lookups in this class.
		MetaIndex projectMetaIndex = storageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile profile = projectConfiguration.getEmbeddedProfile();

		// The languages come from the analysis profile embedded in the project configuration.
		return profile.getLanguages();
	}

	/**
	 * Given a findings index, collects all the findings of the given type in files of the given language.
	 * @param findingsIndex the findings index to collect the findings from.
	 * @return a list of findings for the given hierarchy type.
	 */
	protected static List<IndexFinding> collectMatchingFindings(FindingsIndex findingsIndex, ELanguage hierarchyLanguage,
																String typeId) throws StorageException {
		List<IndexFinding> result = new ArrayList<>();
		// Every file in the index is scanned; there is no lookup by type or by language.
		for (Pair<String, List<IndexFinding>> findingsIndexEntry : findingsIndex.getAllUniformPathsAndFindings()) {
			// Files whose findings list is null or empty are skipped before the inner loop.
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}

			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				// The language is worked out for each finding from its own path, so a finding
				// counts only for the language that ELanguage.fromPath gives for its file.
				ELanguage findingInLanguage = ELanguage.fromPath(finding.getLocation().getUniformPath());
				if (finding.getTypeId().equals(typeId) && findingInLanguage == hierarchyLanguage) {
					result.add(finding);
				}
			}
		}

		return result;
	}

	/**
	 * Builds a list of edges which describe the inheritance tree of exceptions found as findings in the index.
	 * @param language the language to compute the inheritance tree for
	 * @return The list of edges which are later converted to the qualified name in getQualifiedNameOfClass method.
	 */
	protected List<ExceptionsTreeEdge> getExceptionTreeEdgesFromProject(ELanguage language) throws StorageException {
		// Uses the history option set by getProjectLanguages, so that method must have run first.
		FindingsIndex findingsIndex = storageSystem.openProjectIndex(
				FindingsIndex.class, historyOption);

		List<IndexFinding> findings = collectMatchingFindings(findingsIndex, language, TYPE_ID);

		return getExceptionsTreeEdgesFromProject(findings);
	}

	/**
	 * Builds a list of edges which describe the inheritance tree of exceptions found as findings in the index.
	 * @param findings the list of findings to compute the inheritance tree from
	 * @return The list of edges which are later converted to the qualified name in getQualifiedNameOfClass method.
	 */
	protected List<ExceptionsTreeEdge> getExceptionsTreeEdgesFromProject(List<IndexFinding> findings) throws StorageException {
		// The type index is opened once here and reused for every superclass lookup in the loop.
		TypeIndex typeIndex = storageSystem.openProjectIndex(TypeIndex.class,
				historyOption);

		List<ExceptionsTreeEdge> result = new ArrayList<>();

		for (IndexFinding finding : findings) {
			String uniformPath = finding.getLocation().getUniformPath();
			// Assumes every finding of this type has a text region location; any other location
			// type raises ClassCastException.
			TextRegionLocation regionLocation = (TextRegionLocation) finding.getLocation();
			// The raw start line must be the line where the type declaration begins, because
			// getClassNameDefinedAtLine matches entities only by exact start line.
			String subclass = this.getClassNameDefinedAtLine(uniformPath, regionLocation.getRawStartLine());
			// The prefix is 49 characters long. The message is cut by position and never checked
			// for the prefix, so a differently worded message gives a wrong name, and a shorter
			// one throws StringIndexOutOfBoundsException.
			int prefixLength = "Custom Exception Definition which inherits from: ".length();
			// For example, 'Custom Exception Definition which inherits from: IOException' leaves
			// 'IOException'.
			String unqualifiedSuperclass = finding.getMessage().substring(prefixLength);
			String superclass = this.getQualifiedNameOfClass(unqualifiedSuperclass, typeIndex);
			// Each finding yields exactly one edge, from the declared class to its superclass,
			// marked as application source code.
			result.add(new ExceptionsTreeEdge(subclass, superclass, EExceptionSource.APPLICATION_SOURCE_CODE));
		}

		return result;
	}

	/**
	 * Returns the name of a class defined at a given line as indicated by {@link org.solmerio.engine.commons.findings.location.TextRegionLocation}
	 * for {@link org.solmerio.engine.index.shared.IndexFinding} for this TYPE_ID.
	 * @param uniformPath the path to the file.
	 * @param lineNumber line number where a class is defined.
	 * @return The name of the class defined at given line.
	 */
	protected String getClassNameDefinedAtLine(String uniformPath, int lineNumber) throws StorageException {
		// Looks up the type entity starting at the given line in the shallow entities of the file.
		TokenElementIndex tokenElementIndex = storageSystem.openProjectIndex(TokenElementIndex.class,
				"content", historyOption);

		// The candidates are the shallow entities of the stored content, with preprocessor tokens
		// left out.
		UnmodifiableList<ShallowEntity> entities = tokenElementIndex
				.getValue(uniformPath)
				.getShallowEntitiesWithoutPreprocessorTokens();

		// Only entities of type TYPE whose start line equals the given line are kept.
		List<ShallowEntity> visitorResults = ShallowEntityTraversalUtils.selectEntities(entities, entity ->
				entity.getType() == EShallowEntityType.TYPE
				&& entity.getStartLine() == lineNumber);

		// An empty selection fails this assertion instead of returning null.
		CCSMAssert.isTrue(!visitorResults.isEmpty(),
				"A class name derived from Exception could not be found at line " + lineNumber);

		// If several types start on that line, the first one selected is used.
		return visitorResults.get(0).getName();
	}

	/**
	 * Given a simple name of a class, returns the qualified name. Warns if multiple candidates are found and returns one of them.
	 * @param unqualifiedClassName simple name of the class
	 * @return The qualified name of the class if found, otherwise simple name.
	 */
	protected String getQualifiedNameOfClass(String unqualifiedClassName, TypeIndex typeIndex) throws StorageException {
		// TypeIndex returns a set of qualified names only.
		ArrayList<String> qualifiedNames = new ArrayList<>();
		// The leading dot makes only whole simple names match: '.IOException' matches
		// 'java.io.IOException' but not 'java.io.MyIOException'.
		String suffix = "." + unqualifiedClassName;

		// All type names of the project are scanned one by one on every call.
		Set<String> typeNames = typeIndex.getAllTypeNames();

		for (String typeName : typeNames) {
			if (typeName.endsWith(suffix)) {
				qualifiedNames.add(typeName);
			}
		}

		// Zero matches return the simple name unchanged. With several matches, the first in the
		// set's iteration order is used, and the code does not control that order.
		switch (qualifiedNames.size()) {
			case 0: return unqualifiedClassName;
			case 1: return qualifiedNames.get(0);
			default:
				getLogger().warn("Multiple exceptions end with the same suffix. One of them: " + qualifiedNames.get(0));
				return qualifiedNames.get(0);
		}
	}
}
