/*
 * Converts between XML text and DOM nodes. parseXml builds a DOM from a string and returns its
 * root element, nodeToString walks a node tree back into markup with escaping, and getNodeText
 * reads a node's first child value. Failures are logged and become null or partial output rather
 * than exceptions.
 */
package de.norlalin.htd.android.lib.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlHelper {
	/**
	 * Returns the value of the first child only, so <a>x<b/>y</a> gives x. An element as first
	 * child yields null, as DOM defines no value for elements.
	 */
	public static String getNodeText(final Node node) {
		String nodeText = "";
		if (node.getChildNodes().getLength() > 0) {
			nodeText = node.getChildNodes().item(0).getNodeValue();
		}
		return nodeText;
	}

	/**
	 * Serializes recursively: text is escaped unless it sits in style or script, a document node
	 * adds an XML declaration and no end tag, and a comment produces no output. Each attribute is
	 * followed by a space, so <a x="1"> comes out as <a x="1" >.
	 */
	public static String nodeToString(final Node node) {
		final StringBuilder sb = new StringBuilder();
		try {
			if (node.getNodeType() == Node.TEXT_NODE) {
				// The text of style and script stays raw, as HTML reads it literally.
				final String parent = node.getParentNode() == null ? "" : node.getParentNode().getNodeName();
				final boolean rawText = "style".equalsIgnoreCase(parent) || "script".equalsIgnoreCase(parent);
				sb.append(rawText ? node.getNodeValue() : escapeXml(node.getNodeValue()));
			} else {
				if (node.getNodeType() != Node.COMMENT_NODE) {
					if (node.getNodeType() == Node.DOCUMENT_NODE) {
						sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					} else {
						// Start tag
						final StringBuffer temp = new StringBuffer();
						for (int i = 0; i < node.getAttributes().getLength(); i++) {
							temp.append(" ");
							temp.append(node.getAttributes().item(i).getNodeName());
							temp.append("=\"");
							temp.append(escapeXml(node.getAttributes().item(i).getNodeValue()));
							temp.append("\" ");
						}
						sb.append("<");
						sb.append(node.getNodeName());
						sb.append(temp);
						sb.append(">");
					}
				}

				// Child nodes:
				final NodeList childNodes = node.getChildNodes();
				final int n = childNodes.getLength();
				for (int i = 0; i < n; ++i) {
					sb.append(nodeToString(childNodes.item(i)));
				}
				if (node.getNodeType() != Node.DOCUMENT_NODE && node.getNodeType() != Node.COMMENT_NODE) {
					// End tag
					sb.append("</");
					sb.append(node.getNodeName());
					sb.append(">");
				}
			}
		} catch (Exception e) {
			// A failure is logged and the text built so far for this node is returned, so the
			// parent call still continues with its other children.
			LogHelper.error("XMLHelper", e.getMessage());
		}
		return sb.toString();
	}

	private static String escapeXml(final String s) {
		if (s == null) {
			return s;
		}
		// & is replaced first so the entities added afterwards are not escaped again; a<b & c
		// becomes a&lt;b &amp; c.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static Node parseXml(final String xml) {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		final DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			final Document doc = builder.parse(new InputSource(new StringReader(xml)));
			return doc.getDocumentElement();

		} catch (final ParserConfigurationException e) {
			LogHelper.error("XMLHelper", "ParserConfigurationException");
		} catch (final IOException e) {
			LogHelper.error("XMLHelper", "IOException");
		} catch (final SAXException e) {
			LogHelper.error("XMLHelper", "SAXException");
		}
		return null;
	}
}
