package com.melnevo.core.migration;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.ws.rs.BadRequestException;

/**
 * The exported form of a stored object (e.g. a dashboard): an XML document that holds the object together with the
 * version of its format, so that an import can tell files of a newer, unknown format apart. The object's class is
 * named in the document.
 */
public class MelnevoVersionContainer {

	/** The name of the root element. */
	private static final String ROOT_ELEMENT = "melnevo-version-container";

	/** The name of the version constant of the content's format. */
	private final String version;

	/** The contained object. */
	private final Object content;

	/** Constructor. */
	private MelnevoVersionContainer(String version, Object content) {
		this.version = version;
		this.content = content;
	}

	/** Returns the XML of the object in the version; the values of the named fields are written as CDATA. */
	public static String toXml(Object content, Enum<?> version, String... cdataFields) {
		return createXStream(content.getClass(), Set.of(cdataFields))
				.toXML(new MelnevoVersionContainer(version.name(), content));
	}

	/**
	 * Reads an object of the type from XML written by {@link #toXml(Object, Enum, String...)}; fails (400) if the
	 * XML is invalid, holds another type or a version later than the current one.
	 */
	public static <T> T fromXml(String xml, Class<T> type, Enum<?> currentVersion, String description) {
		MelnevoVersionContainer container;
		try {
			container = (MelnevoVersionContainer) createXStream(type, Set.of()).fromXML(xml);
		} catch (XStreamException | ClassCastException e) {
			throw new BadRequestException("Invalid " + description + ": " + e.getMessage(), e);
		}
		if (!type.isInstance(container.content)) {
			throw new BadRequestException("The file holds no " + description + ".");
		}
		boolean knownVersion = false;
		for (Enum<?> constant : currentVersion.getDeclaringClass().getEnumConstants()) {
			if (constant.name().equals(container.version) && constant.ordinal() <= currentVersion.ordinal()) {
				knownVersion = true;
			}
		}
		if (!knownVersion) {
			throw new BadRequestException("The " + description + " has the unknown version " + container.version
					+ "; it was written by a newer version of the server.");
		}
		return type.cast(container.content);
	}

	/** Creates an XStream that reads and writes only the container and the type, CDATA in the named fields. */
	private static XStream createXStream(Class<?> type, Set<String> cdataFields) {
		XStream xstream = new XStream(new XppDriver() {
			@Override
			public HierarchicalStreamWriter createWriter(Writer out) {
				return new CdataWriter(out, cdataFields);
			}
		});
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { MelnevoVersionContainer.class, type, String.class, HashMap.class,
				LinkedHashMap.class, ArrayList.class });
		xstream.allowTypeHierarchy(Enum.class);
		xstream.alias(ROOT_ELEMENT, MelnevoVersionContainer.class);
		xstream.ignoreUnknownElements();
		return xstream;
	}

	/** Writes the text of the named elements as CDATA. */
	private static class CdataWriter extends PrettyPrintWriter {

		/** The names of the elements whose text is CDATA. */
		private final Set<String> cdataFields;

		/** The name of the element being written. */
		private String currentElement;

		/** Constructor. */
		private CdataWriter(Writer out, Set<String> cdataFields) {
			super(out);
			this.cdataFields = cdataFields;
		}

		/** {@inheritDoc} */
		@Override
		public void startNode(String name, @SuppressWarnings("rawtypes") Class clazz) {
			super.startNode(name, clazz);
			currentElement = name;
		}

		/** {@inheritDoc} */
		@Override
		protected void writeText(QuickWriter writer, String text) {
			if (cdataFields.contains(currentElement)) {
				writer.write("<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>");
			} else {
				super.writeText(writer, text);
			}
		}
	}
}
