/*
 * All conversion goes through one shared Simple-XML Persister. DOM nodes are first turned into a
 * string by a JAXP transformer and then read like any other text, so parse, deserialize and
 * unmarshal on a Node all end in fromXml. Failures are logged and give null on reading, "" on
 * writing, and the unchanged input for prettyPrint.
 */
package de.norlalin.htd.android.lib.xml.util;

import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Node;

/**
 * Reads and writes the Simple-XML annotated classes. Reading is not strict: elements and
 * attributes a class does not map are skipped. A failed read gives null.
 */
public class XmlUtil {

    private static final Serializer serializer = new Persister();

    public static <T> T fromXml(Class<T> type, String xml) {
        try {
            // The false argument turns strict mode off, so unmapped elements and attributes are
            // skipped instead of failing the read.
            return serializer.read(type, xml, false);
        } catch (Exception e) {
            LogHelper.error("XmlUtil", "read " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    public static <T> T parse(Class<T> type, String xml) {
        return fromXml(type, xml);
    }

    public static <T> T parse(Class<T> type, Node node) {
        // If nodeToString fails it returns "", which then fails to read, so the caller still gets
        // null.
        return fromXml(type, nodeToString(node));
    }

    public static <T> T deserialize(Class<T> type, Node node) {
        return parse(type, node);
    }

    public static <T> T unmarshal(Class<T> type, Node node) {
        return parse(type, node);
    }

    public static String toXml(Object object) {
        try {
            StringWriter writer = new StringWriter();
            serializer.write(object, writer);
            return writer.toString();
        } catch (Exception e) {
            LogHelper.error("XmlUtil", "write " + object.getClass().getSimpleName() + ": " + e.getMessage());
            return "";
        }
    }

    public static String asString(Object object) {
        return toXml(object);
    }

    public static Calendar parseDate(String dateTime) {
        // A null input gives null without calling DateUtil. Any other text is handled by
        // DateUtil.parseXmlDateTime.
        return dateTime == null ? null : DateUtil.parseXmlDateTime(dateTime);
    }

    /**
     * Indents XML for the log; text that is not XML comes back as it was.
     */
    public static String prettyPrint(String xml) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets an indent width of 2 spaces through the Apache XSLT output property, because
            // OutputKeys.INDENT alone leaves the width open.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // Any transformer error, such as text that is not well-formed XML, returns the input
            // untouched.
            return xml;
        }
    }

    private static String nodeToString(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Leaves out the XML declaration, so the string holds only the node's markup, for
            // example <a>1</a> with no prolog in front of it.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            LogHelper.error("XmlUtil", "node: " + e.getMessage());
            return "";
        }
    }
}
