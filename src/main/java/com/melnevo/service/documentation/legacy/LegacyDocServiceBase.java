package com.melnevo.service.documentation.legacy;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.resources.Resource;

/** Legacy documentation service base class */
public abstract class LegacyDocServiceBase extends ApiBase {

	/** Builds the context and writes the header of the html doc. */
	protected final String generateHtml() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		// The document header has to come before the html element opens.
		writer.addStdHeader();
		writer.openElement(EHTMLElement.HTML);

		writer.openElement(EHTMLElement.HEAD);
		addHead(writer);
		writer.closeElement(EHTMLElement.HEAD);

		writer.openElement(EHTMLElement.BODY);
		// An exception from the subclass skips the closing tags and the return, so no half-built
		// page is ever returned.
		addBody(writer);
		writer.closeElement(EHTMLElement.BODY);

		writer.closeElement(EHTMLElement.HTML);

		// Closing before reading the buffer makes sure all written markup has reached the
		// StringWriter.
		writer.close();

		return stringWriter.toString();
	}

	/**
	 * Adds the head of the document: the content type, the title and the doc
	 * styles.
	 */
	private void addHead(HTMLWriter writer) {
		writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV, "content-type", EHTMLAttribute.CONTENT,
				"application/xhtml+xml; charset=UTF-8");
		writer.addClosedTextElement(EHTMLElement.TITLE, getTitle());
		insertSolmeRioDocStyles(writer);
	}

	/** Inserts the doc styles as inline style element. */
	private static void insertSolmeRioDocStyles(HTMLWriter writer) {
		writer.openElement(EHTMLElement.STYLE);
		// The stylesheet is inlined so the page needs no further request for styles.
		writer.addText(Resource.of(LegacyDocServiceBase.class, "legacydoc.css").getContentAsRawString());
		writer.closeElement(EHTMLElement.STYLE);
	}

	/** Returns the title of the generated document. */
	protected abstract String getTitle();

	/** Adds content to the HTML body of the document */
	protected abstract void addBody(HTMLWriter htmlWriter);
}
