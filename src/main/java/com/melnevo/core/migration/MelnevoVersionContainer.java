package com.melnevo.core.migration;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The XML form in which configurations (project configurations, analysis profiles, dashboards) are exported and
 * imported: the object together with the name of its class and the version of its format.
 */
public class MelnevoVersionContainer {

	/** The name of the version constant of the content's format. */
	private final String version;

	/** The class name of the content. */
	private final String contentClass;

	/** The content. */
	private final Object content;

	/** Constructor. */
	private MelnevoVersionContainer(String version, String contentClass, Object content) {
		this.version = version;
		this.contentClass = contentClass;
		this.content = content;
	}

	/** Returns the XML of the object in the given version of its format. */
	public static String toXml(Object object, Enum<?> version) {
		return createXStream().toXML(new MelnevoVersionContainer(version.name(), object.getClass().getName(), object));
	}

	/** Returns a download of the XML of the object, with the header (e.g. the file name). */
	public static HttpResult toHttpResult(Object object, Enum<?> version, Pair<String, String> header) {
		return new HttpResult(EMimeType.XML, toXml(object, version)).addHeader(header);
	}

	/** Reads the object of the type from the XML; throws (400) if the XML holds something else. */
	public static <T> T fromXml(byte[] xml, Class<T> type, Enum<?> version, String description) {
		return fromXml(StringUtils.bytesToString(xml), type, version, description);
	}

	/** Reads the object of the type from the XML; throws (400) if the XML holds something else. */
	public static <T> T fromXml(String xml, Class<T> type, Enum<?> version, String description) {
		Object read;
		try {
			read = createXStream().fromXML(xml);
		} catch (XStreamException e) {
			throw new BadRequestException("The file is no valid " + description + ": " + e.getMessage(), e);
		}
		if (!(read instanceof MelnevoVersionContainer) || !type.isInstance(((MelnevoVersionContainer) read).content)) {
			throw new BadRequestException("The file is no " + description + ".");
		}
		MelnevoVersionContainer container = (MelnevoVersionContainer) read;
		if (!version.name().equals(container.version)) {
			throw new BadRequestException("The " + description + " has the unknown version " + container.version + ".");
		}
		return type.cast(container.content);
	}

	/** Creates the XStream that reads and writes containers and the classes of this program only. */
	private static XStream createXStream() {
		XStream xStream = new XStream(new StaxDriver());
		xStream.alias("melnevo-version-container", MelnevoVersionContainer.class);
		xStream.allowTypesByWildcard(new String[] { "com.melnevo.**", "org.solmerio.**" });
		return xStream;
	}
}
