package de.norlalin.efm.client.common.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside class de.norlalin.efm.client.common.xml.XmlElement, which no registry
 * serves. Only the members the app calls (ServiceRequest, ResolvePointTask): an XML element with
 * a name, attributes, a text value and child elements, rendered as a string by toString().
 * parse() reads one element from text; its content is kept as it was written.
 */
public class XmlElement {

    private static final Pattern ELEMENT = Pattern.compile(
            "\\A\\s*<([\\w:.-]+)((?:\\s+[\\w:.-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*(?:/>|>(.*)</\\1\\s*>)\\s*\\z",
            Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final String name;
    private final String value;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<XmlElement> children = new ArrayList<>();
    private String content = null;

    public XmlElement(String name) {
        this(name, null);
    }

    public XmlElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reads one element written as text. Attribute values and the content stay as written.
     */
    public static XmlElement parse(String xml) {
        Matcher m = ELEMENT.matcher(xml);
        if (!m.matches()) {
            throw new IllegalArgumentException("not one XML element: " + xml);
        }
        XmlElement element = new XmlElement(m.group(1));
        Matcher a = ATTRIBUTE.matcher(m.group(2));
        while (a.find()) {
            element.attributes.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3));
        }
        element.content = m.group(3);
        return element;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value == null ? null : escape(value));
    }

    public void addElement(XmlElement child) {
        children.add(child);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            sb.append(' ').append(attribute.getKey()).append("=\"")
                    .append(attribute.getValue() == null ? "" : attribute.getValue()).append('"');
        }
        sb.append('>');
        if (value != null) {
            sb.append(escape(value));
        }
        if (content != null) {
            sb.append(content);
        }
        for (XmlElement child : children) {
            sb.append(child);
        }
        return sb.append("</").append(name).append('>').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
