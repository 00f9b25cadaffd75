/*
 * Parses one XML meta-data file into a SystemDescription. It checks the root element, gathers the
 * tag name and value pairs, and parses an optional date in UTC. Parser and date errors are wrapped
 * in the product's exception, while I/O errors pass through.
 */
package com.melnevo.service.audit.benchmark;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a system's meta-data file, of the form {@code <system name="Web Shop" company="Foo Ltd" version="2.1"
 * date="2024-01-31" domain="Retail"><tag name="open-source" value="yes"/></system>}.
 */
public class SystemDescriptionReader {

	/** The meta-data file. */
	private final File file;

	/** Constructor. */
	public SystemDescriptionReader(File file) {
		this.file = file;
	}

	/** Reads the description; a file that is no such XML document is refused. */
	public SystemDescription read() throws SolmeRioException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature on, the parser rejects any document that contains a DOCTYPE
			// declaration, which ends in a parse error.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element system = factory.newDocumentBuilder().parse(file).getDocumentElement();
			if (!"system".equals(system.getTagName()) || !system.hasAttribute("name")) {
				throw new SolmeRioException("Expected a <system> element with a name in " + file);
			}
			Map<String, String> tags = new HashMap<>();
			// Tag elements are found at any depth below the root, and a repeated tag name keeps
			// the value of the last one.
			NodeList tagElements = system.getElementsByTagName("tag");
			for (int i = 0; i < tagElements.getLength(); i++) {
				Element tag = (Element) tagElements.item(i);
				tags.put(tag.getAttribute("name"), tag.getAttribute("value"));
			}
			Date date = null;
			if (system.hasAttribute("date")) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// The date is read as midnight UTC of that day, so the result does not depend on
				// the server's time zone; a malformed date fails the whole read.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = format.parse(system.getAttribute("date"));
			}
			// Absent attributes such as company or domain come out as empty strings, as DOM
			// returns them, not as null.
			return new SystemDescription(system.getAttribute("name"), system.getAttribute("company"),
					system.getAttribute("version"), date, system.getAttribute("domain"), tags);
		} catch (ParserConfigurationException | SAXException | ParseException e) {
			throw new SolmeRioException("Cannot read the system description " + file, e);
		}
	}
}
