/*
 * Offers static helpers for building XML as strings, reading a node's text and parsing a fragment
 * into a DOM element.
 */
package de.norlalin.htd.android.lib.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class XmlSerializer {

	/**
	 * Concatenates without escaping the content; a null content is written as the text null, e.g.
	 * <city>null</city>.
	 */
	public static String wrapElement(final String nodeName, final String content) {
		return "<" + nodeName + ">" + content + "</" + nodeName + ">";
	}

	/**
	 * Returns null for a null node, an empty string when the node has no children, otherwise the
	 * first child's value.
	 */
	public static String getNodeText(final Node node) {
		if (node != null) {
			final Node child = node.getFirstChild();
			return child == null ? "" : child.getNodeValue();
		}
		return null;
	}

	public static Node parseXml(final String xml) {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		final DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			// An XML declaration is prepended, so the input must not carry its own, since a second
			// declaration is a parse error. Any failure returns null after logging.
			final Document doc = builder.parse(new InputSource(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml)));
			return doc.getDocumentElement();
		} catch (final ParserConfigurationException e) {
			LogHelper.error("XMLSerializer", "ParserConfigurationException");
		} catch (final IOException e) {
			LogHelper.error("XMLSerializer", "IOException");
		} catch (final SAXException e) {
			LogHelper.error("XMLSerializer", "SAXException");
		}
		return null;
	}

}
