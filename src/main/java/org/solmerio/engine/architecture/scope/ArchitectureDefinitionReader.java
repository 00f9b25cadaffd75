/*
 * Builds an ArchitectureDefinition from XML text. The root's attributes give the settings, and
 * nested component elements, read recursively, give the component tree. Policy elements are added
 * once all components exist, so their names can be checked. Small helpers take direct child
 * elements by tag and read attributes with defaults. Parse, number and enum errors all leave as
 * SolmeRioException.
 */
package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.architecture.scope.DependencyPolicy.EPolicyType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an architecture file (extension ".architecture"): an XML element {@code architecture} with the attributes
 * name, file-based, finding-creation, scope-include, scope-exclude, created-by, creation-date and
 * modification-date, holding {@code component} elements (attributes name, x, y, width, height, stereotype; child
 * elements {@code include} and {@code exclude} with one pattern each, and sub-components) and {@code policy}
 * elements (attributes source, target and type ALLOW or DENY).
 */
public class ArchitectureDefinitionReader {

	/** Reads the architecture stored at the uniform path; throws if the text is no valid architecture. */
	public static ArchitectureDefinition read(String uniformPath, String text) throws SolmeRioException {
		try {
			// These features stop the parser from loading external entities and external DTDs
			// named in the text. A factory that does not support one throws
			// ParserConfigurationException, which is reported below.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element root = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(text))).getDocumentElement();
			if (!root.getTagName().equals("architecture")) {
				throw new SolmeRioException("Root element of " + uniformPath + " must be 'architecture', but is '"
						+ root.getTagName() + "'.");
			}
			// getAttribute gives an empty string for a missing attribute, so a missing name and an
			// empty name both fall back.
			String name = root.getAttribute("name");
			if (name.isEmpty()) {
				// Uses the file name without its extension: "arch/core.architecture" gives "core".
				name = StringUtils.stripSuffix(uniformPath.substring(uniformPath.lastIndexOf('/') + 1),
						".architecture");
			}
			// A missing file-based reads as false, finding-creation as NONE, scope-include as ".*"
			// and the dates as 0. An empty scope-include stays empty, and a missing scope-exclude
			// is empty and so excludes nothing.
			ArchitectureDefinition architecture = new ArchitectureDefinition(name,
					Boolean.parseBoolean(root.getAttribute("file-based")),
					readEnum(EFindingCreationType.class, root, "finding-creation", EFindingCreationType.NONE),
					attributeOrDefault(root, "scope-include", ".*"), root.getAttribute("scope-exclude"),
					new ArchitectureCreationModificationInfo(root.getAttribute("created-by"),
							readLong(root, "creation-date"), readLong(root, "modification-date")));
			// Reads the components first, so the name set below is complete before any policy is
			// checked.
			readComponents(root, architecture);
			Set<String> names = new HashSet<>();
			architecture.getAllComponents().forEach(component -> names.add(component.getName()));
			for (Element policy : childElements(root, "policy")) {
				String source = policy.getAttribute("source");
				String target = policy.getAttribute("target");
				if (!names.contains(source) || !names.contains(target)) {
					throw new SolmeRioException("Policy from '" + source + "' to '" + target + "' in " + uniformPath
							+ " names an unknown component.");
				}
				// A missing type means ALLOW, and a given type must match a constant name exactly.
				architecture.addPolicy(new DependencyPolicy(source, target,
						readEnum(EPolicyType.class, policy, "type", EPolicyType.ALLOW)));
			}
			return architecture;
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new SolmeRioException("Could not read architecture " + uniformPath + ": " + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new SolmeRioException("Invalid architecture " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/** Reads the component elements below the element into the parent component. */
	private static void readComponents(Element element, ComponentNode parent) {
		// Only direct children count, so a component element nested in any other element is
		// ignored. Each component joins its parent before its own sub-components are read.
		for (Element child : childElements(element, "component")) {
			ComponentNode component = new ComponentNode(child.getAttribute("name"),
					new Point((int) readLong(child, "x"), (int) readLong(child, "y")),
					new Dimension((int) readLong(child, "width"), (int) readLong(child, "height")),
					readEnum(EStereotype.class, child, "stereotype", EStereotype.NONE));
			// Each include or exclude element gives one pattern, its whole text content,
			// untrimmed.
			childElements(child, "include").forEach(include -> component.addIncludeRegex(include.getTextContent()));
			childElements(child, "exclude").forEach(exclude -> component.addExcludeRegex(exclude.getTextContent()));
			parent.addSubComponent(component);
			readComponents(child, component);
		}
	}

	/** Returns the direct child elements with the tag name. */
	private static java.util.List<Element> childElements(Element element, String tagName) {
		java.util.List<Element> result = new java.util.ArrayList<>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Text, comment and other non-element nodes are skipped, and tag names must match
			// exactly.
			if (child instanceof Element childElement && childElement.getTagName().equals(tagName)) {
				result.add(childElement);
			}
		}
		return result;
	}

	/** Returns the attribute, or the default value if it is missing. */
	private static String attributeOrDefault(Element element, String attribute, String defaultValue) {
		// hasAttribute separates a missing attribute from an empty one, and only a missing one
		// gets the default.
		if (element.hasAttribute(attribute)) {
			return element.getAttribute(attribute);
		}
		return defaultValue;
	}

	/** Returns the number in the attribute, 0 if it is missing. */
	private static long readLong(Element element, String attribute) {
		// A present but empty or non-numeric value throws NumberFormatException.
		return Long.parseLong(attributeOrDefault(element, attribute, "0"));
	}

	/** Returns the enum constant named by the attribute, or the default value if it is missing. */
	private static <E extends Enum<E>> E readEnum(Class<E> type, Element element, String attribute, E defaultValue) {
		if (!element.hasAttribute(attribute)) {
			return defaultValue;
		}
		// An empty or unmatched name throws IllegalArgumentException, which read catches.
		return Enum.valueOf(type, element.getAttribute(attribute));
	}
}
