/*
 * Translates architectures between three forms: the editor's JSON object, the
 * ArchitectureDefinition, and the XML text of an architecture file. Every way into a definition
 * goes through toXml and then ArchitectureDefinitionReader, so editor input is checked by the same
 * parser as a stored file. The way out goes from definition to editor form to XML, and only that
 * path adds the project attribute. Components are handled recursively in both directions, keeping
 * their nesting, layout and patterns.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.ArchitectureInfo.ComponentInfo;
import com.melnevo.index.architecture.ArchitectureInfo.PolicyInfo;

import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts architectures between the JSON form of the editor ({@link ArchitectureInfo}), the
 * {@link ArchitectureDefinition} and the XML of architecture files (see {@link ArchitectureDefinitionReader}).
 */
public class ArchitectureEditorUtils {

	/** Returns the architecture of the editor form; throws if it is no valid architecture. */
	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo architectureInfo)
			throws SolmeRioException {
		// A null form or an empty name is rejected before any XML is built, because the name also
		// forms the path given to the reader.
		if (architectureInfo == null || StringUtils.isEmpty(architectureInfo.name)) {
			throw new SolmeRioException("The architecture needs a name.");
		}
		// The path is the name plus ".architecture", so "core" gives "core.architecture". No
		// project is written because the XML is only read back at once.
		return ArchitectureDefinitionReader.read(architectureInfo.name + ".architecture", toXml(architectureInfo, null));
	}

	/** Returns the architecture of the editor form given as JSON; throws if it is no valid architecture. */
	public static ArchitectureDefinition deserializeArchitectureDefinition(String architectureData)
			throws SolmeRioException {
		// Deserializes with a null check, then validates the same way as
		// writeArchitectureDefinition.
		return writeArchitectureDefinition(JsonUtils.deserializeFromJsonWithNullCheck(architectureData,
				ArchitectureInfo.class));
	}

	/** Returns the XML of the architecture file, which names the project. */
	public static String architectureDefinitionToXML(ArchitectureDefinition architecture, String projectId) {
		// Goes through the editor form, so exported files come from the same XML writer as editor
		// input.
		return toXml(toArchitectureInfo(architecture), projectId);
	}

	/** Returns the editor form of the architecture. */
	public static ArchitectureInfo toArchitectureInfo(ArchitectureDefinition architecture) {
		ArchitectureInfo info = new ArchitectureInfo();
		info.name = architecture.getName();
		info.fileBased = architecture.isFileBased();
		info.findingCreation = architecture.getFindingCreation();
		info.scopeIncludePattern = architecture.getScopeIncludePattern();
		info.scopeExcludePattern = architecture.getScopeExcludePattern();
		info.createdBy = architecture.getCreationAndModificationInfo().getCreatedBy();
		info.creationDate = architecture.getCreationAndModificationInfo().getCreationDate();
		info.modificationDate = architecture.getCreationAndModificationInfo().getModificationDate();
		// Only the sub-components of the root become top-level components; the root itself is
		// described by the attributes above.
		info.components = toComponentInfos(architecture.getSubComponents());
		for (DependencyPolicy policy : architecture.getPolicies()) {
			PolicyInfo policyInfo = new PolicyInfo();
			policyInfo.source = policy.getSource();
			policyInfo.target = policy.getTarget();
			// Only source, target and type are taken over; the allowed dependencies and violations
			// of an assessed policy are not part of the editor form.
			policyInfo.type = policy.getType();
			info.policies.add(policyInfo);
		}
		return info;
	}

	/** Returns the editor form of the components. */
	private static List<ComponentInfo> toComponentInfos(List<ComponentNode> components) {
		// Recurses into the sub-components, so the editor form mirrors the whole tree.
		// Stream.toList returns an unmodifiable list, so adding to a components list built here
		// fails.
		return components.stream().map(component -> {
			ComponentInfo info = new ComponentInfo();
			info.name = component.getName();
			info.x = component.getPosition().x;
			info.y = component.getPosition().y;
			info.width = component.getDimension().width;
			info.height = component.getDimension().height;
			info.stereotype = component.getStereotype();
			info.includes.addAll(component.getIncludeExcludeRegexSupport().getIncludes());
			info.excludes.addAll(component.getIncludeExcludeRegexSupport().getExcludes());
			info.components = toComponentInfos(component.getSubComponents());
			return info;
		}).toList();
	}

	/** Returns the XML of the architecture file of the editor form; the project is named if not null. */
	private static String toXml(ArchitectureInfo info, String projectId) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("architecture");
			document.appendChild(root);
			root.setAttribute("name", info.name);
			// The project attribute is written only when a project is given, which happens on
			// export and not for editor validation.
			if (projectId != null) {
				root.setAttribute("project", projectId);
			}
			root.setAttribute("file-based", String.valueOf(info.fileBased));
			root.setAttribute("finding-creation", String.valueOf(info.findingCreation));
			// Null text fields become empty attributes. Enum fields go through String.valueOf, so
			// a null enum is written as the text null.
			root.setAttribute("scope-include", StringUtils.emptyIfNull(info.scopeIncludePattern));
			root.setAttribute("scope-exclude", StringUtils.emptyIfNull(info.scopeExcludePattern));
			root.setAttribute("created-by", StringUtils.emptyIfNull(info.createdBy));
			root.setAttribute("creation-date", String.valueOf(info.creationDate));
			root.setAttribute("modification-date", String.valueOf(info.modificationDate));
			appendComponents(document, root, info.components);
			// Policies are appended after all components, each as an empty element with source,
			// target and type attributes.
			for (PolicyInfo policy : info.policies) {
				Element element = document.createElement("policy");
				element.setAttribute("source", StringUtils.emptyIfNull(policy.source));
				element.setAttribute("target", StringUtils.emptyIfNull(policy.target));
				element.setAttribute("type", String.valueOf(policy.type));
				root.appendChild(element);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Indented output keeps the file readable; the whole document is collected in memory
			// as one string.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (ParserConfigurationException | TransformerException e) {
			// Parser and transformer setup failures become an unchecked exception, so the public
			// methods declare no XML exceptions.
			throw new IllegalStateException("XML output is not available: " + e.getMessage(), e);
		}
	}

	/** Appends the elements of the components to the parent element. */
	private static void appendComponents(Document document, Element parent, List<ComponentInfo> components) {
		// Each component becomes a component element with its layout and stereotype as attributes
		// and one include or exclude child per pattern; its sub-components are nested inside it
		// through recursion.
		for (ComponentInfo component : components) {
			Element element = document.createElement("component");
			element.setAttribute("name", StringUtils.emptyIfNull(component.name));
			element.setAttribute("x", String.valueOf(component.x));
			element.setAttribute("y", String.valueOf(component.y));
			element.setAttribute("width", String.valueOf(component.width));
			element.setAttribute("height", String.valueOf(component.height));
			element.setAttribute("stereotype", String.valueOf(component.stereotype));
			for (String include : component.includes) {
				element.appendChild(document.createElement("include")).setTextContent(include);
			}
			for (String exclude : component.excludes) {
				element.appendChild(document.createElement("exclude")).setTextContent(exclude);
			}
			appendComponents(document, element, component.components);
			// The element is attached only after its children are complete, and siblings keep the
			// order of the list.
			parent.appendChild(element);
		}
	}
}
