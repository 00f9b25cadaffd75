package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Converts external architecture representations into Melnevo's internal format. */
public class ArchitectureConverter {

	private final ISolmeRioServiceInfo serviceInfo;
	private final String architecturePath;
	private final String templatePath;
	private final HistoryAccessOption historyAccessOption;

	/**
	 * Create an instance for converting architecture with the given parameters.
	 */
	public ArchitectureConverter(ISolmeRioServiceInfo serviceInfo, String templatePath, String architecturePath,
			HistoryAccessOption historyAccessOption) {
		this.serviceInfo = serviceInfo;
		this.architecturePath = architecturePath;
		this.templatePath = templatePath;
		this.historyAccessOption = historyAccessOption;
	}

	/**
	 * Converts the architecture contained in content using the specified format
	 * to Melnevo's architecture format. If the format is
	 * {@link EArchitectureFormat#MELNEVO_ARCHITECTURE}, the architecture in
	 * content is returned without conversion. If the given format is null, this
	 * behaves the same way as calling with
	 * {@link EArchitectureFormat#MELNEVO_ARCHITECTURE}
	 */
	public String convertArchitecture(String content, EArchitectureFormat format)
			throws StorageException, BadRequestException {
		// A null format falls back to the Melnevo format, so the content is returned unchanged.
		if (format == null) {
			format = EArchitectureFormat.MELNEVO_ARCHITECTURE;
		}

		switch (format) {
		case MELNEVO_ARCHITECTURE:
			return content;
		case FILE_LIST:
			return createFileListArchitecture(content);
		}

		// The switch has no default branch, so this is reached only for an enum constant that has
		// no case above.
		throw new AssertionError("Unknown format: " + format);
	}

	/** Creates an architecture that maps each uniform path as its own element */
	private String createFileListArchitecture(String content) throws StorageException, BadRequestException {
		// The template is resolved first, so a missing or unreadable template aborts with a
		// BadRequestException before any architecture is built.
		Optional<ArchitectureDefinition> templateArchitecture = obtainTemplateArchitecture();

		String architectureName = UniformPathUtils.getElementName(architecturePath);
		ArchitectureCreationModificationInfo creationAndModificationInfo = new ArchitectureCreationModificationInfo(
				serviceInfo.getUser().getFullName(), System.currentTimeMillis());
		ArchitectureDefinition architecture;
		try {
			// The patterns ".*" and "" are fixed, so a SolmeRioException here is treated as a
			// programming error rather than a client error.
			architecture = new ArchitectureDefinition(architectureName, true, EFindingCreationType.NONE, ".*", "",
					creationAndModificationInfo);
		} catch (SolmeRioException e) {
			throw new AssertionError("Should not happen, as patterns are fixed!", e);
		}

		/*
		 * Required to keep track of which component to add a uniform path to. Patterns
		 * are matched in insertion order.
		 */
		PairList<IncludeExcludeRegexSupport, ComponentNode> patternToComponent = new PairList<>();

		// Create the hierarchy. If a template is provided, duplicate its hierarchy.
		// Otherwise use a single component.
		if (templateArchitecture.isPresent()) {
			// Only leaf components of the template register a pattern, in depth-first template
			// order, and that order decides which component a path lands in.
			duplicateComponentHierarchyFromTemplate(architecture, templateArchitecture.get(), patternToComponent);
		} else {
			// Without a template, one component named "all" matches every path, so every listed
			// path ends up in it.
			ComponentNode component = new ComponentNode("all", new Point(100, 100), new Dimension(400, 200),
					EStereotype.NONE);
			architecture.addSubComponent(component);
			patternToComponent.add(new IncludeExcludeRegexSupport(Collections.singletonList(".*"),
					Collections.emptyList()), component);
		}

		// Empty lines are dropped and the rest trimmed and sorted, so the generated include
		// patterns do not depend on the input line order.
		List<String> paths = CollectionUtils
				.sort(CollectionUtils.filterAndMap(StringUtils.splitLinesAsList(content), line -> !StringUtils.isEmpty(line), String::trim));

		insertPathsIntoComponents(paths, patternToComponent);

		return ArchitectureEditorUtils.architectureDefinitionToXML(architecture, serviceInfo.getProjectId());
	}

	/**
	 * For each of the paths, find the first pattern that includes the path and add
	 * it as an exact quoted match to the corresponding component.
	 */
	private static void insertPathsIntoComponents(List<String> paths,
			PairList<IncludeExcludeRegexSupport, ComponentNode> patternToComponent ) {
		for ( String path : paths ) {
			for ( int i = 0; i < patternToComponent.size(); ++i ) {
				// The first matching pattern wins. A path that no pattern includes is silently
				// left out of the architecture.
				if ( patternToComponent.getFirst(i).isIncluded(path) ) {
					// Quoting makes regex characters in the path literal, so "a.java" does not
					// also match "aXjava".
					patternToComponent.getSecond(i).addIncludeRegex(Pattern.quote(path));
					break;
				}
			}
		}
	}

	/**
	 * Creates sub-components in targetNode using the same hierarchy as the
	 * templateNode. All nodes are copied using the same name, position and size as
	 * in the template. The patterns of leaf nodes are registered with their copied
	 * component for grouping uniform paths.
	 */
	private void duplicateComponentHierarchyFromTemplate(ComponentNode targetNode, ComponentNode templateNode,
			PairList<IncludeExcludeRegexSupport, ComponentNode> patternToComponent) {
		// Name, position and dimension are copied from the template, but the stereotype is always
		// reset to NONE.
		for ( ComponentNode templateComponent : templateNode.getSubComponents() ) {
			ComponentNode targetComponent = new ComponentNode(templateComponent.getName(),
					templateComponent.getPosition(), templateComponent.getDimension(), EStereotype.NONE);
			targetNode.addSubComponent(targetComponent);
			if ( templateComponent.hasSubComponents() ) {
				duplicateComponentHierarchyFromTemplate(targetComponent, templateComponent, patternToComponent);
			} else {
				// Matching uses the template leaf's patterns, while the copy receives only the
				// quoted paths, never the template's patterns.
				patternToComponent.add(templateComponent.getIncludeExcludeRegexSupport(), targetComponent);
			}
		}
	}

	/**
	 * Opens the template architecture if a path is configured, and returns
	 * {@link Optional#empty()} otherwise.
	 */
	private Optional<ArchitectureDefinition> obtainTemplateArchitecture() throws StorageException, BadRequestException {
		// A null or empty template path means no template is used.
		if ( StringUtils.isEmpty(templatePath) ) {
			return Optional.empty();
		}

		TokenElementIndex contentIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		// Null means no file is stored at the template path for the configured history access
		// option.
		TokenElementInfo element = contentIndex.getValue(templatePath);
		if ( element == null ) {
			throw new BadRequestException("Could not find template architecture with path " + templatePath);
		}
		try {
			return Optional
					.of(ArchitectureDefinitionReader.read(element.getUniformPath(), element.getText()));
		} catch (SolmeRioException e) {
			// An unparsable template file is reported as a client error that includes the parser's
			// message.
			throw new BadRequestException(
					"File stored at template architecture path " + templatePath
							+ " is not a valid architecture file: " + e.getMessage(),
					e);
		}
	}

	/** The format of the given architecture that needs to be converted. */
	public enum EArchitectureFormat {
		/** An architecture in Melnevo's format. A conversion is not required. */
		MELNEVO_ARCHITECTURE,

		/**
		 * A list of uniform paths of files in the architecture, one per line.
		 */
		FILE_LIST;
	}
}
