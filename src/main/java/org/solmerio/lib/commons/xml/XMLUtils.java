/*
 * Turns an XML file into a DOM document and a DOM document back into text, each through a newly
 * created JAXP factory. Parsing configures the builder factory fully before it creates the
 * builder, because the builder takes its settings from the factory at that moment.
 */
package org.solmerio.lib.commons.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Reads and writes XML documents. */
public class XMLUtils {

	/** Parses the file; external entities and DTDs are not loaded. */
	public static Document parse(File file) throws SAXException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Secure processing makes the parser apply its processing limits; the Apache feature
			// below leaves a DOCTYPE's external DTD unread when no validation is done.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// If the parser in use does not know this feature name, setFeature throws
			// ParserConfigurationException, which is handled below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(file);
		} catch (ParserConfigurationException e) {
			// Wrapping the configuration failure in SAXException keeps the method's throws clause
			// to parse and I/O errors.
			throw new SAXException(e);
		}
	}

	/** Returns the document as text. */
	public static String print(Document document) throws TransformerException {
		StringWriter writer = new StringWriter();
		// A transformer created without a stylesheet copies the tree to the writer unchanged.
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Only the XML declaration is dropped; whitespace is written as the DOM holds it.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
