/*
 * Parses a backend response string into its DOM root element, returning null when parsing fails.
 * External general and parameter entities are switched off first where the parser supports it. A
 * factory that rejects these features is used unchanged.
 */
package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.sys4.lib.ByteCodec;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Simple helper class for parsing of XML responses from the backend.
 */
public class XmlResponseParser {

    public static Element parse(String xmlResponse) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            // Don't resolve external entities.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // The parser doesn't support these features.
        }

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();

            // Input not starting with '<' is taken as base64, decoded with ByteCodec and read with
            // the platform default charset. An empty string makes charAt throw, and null input
            // throws too; neither is caught here.
            if (xmlResponse.charAt(0) != '<') {
                byte[] responseData = ByteCodec.decode(xmlResponse);
                xmlResponse = new String(responseData);
            }

            is.setCharacterStream(new StringReader(xmlResponse));
            Document doc = db.parse(is);

            // Callers such as DownloadTask check for null, which every caught failure below
            // returns.
            return doc.getDocumentElement();
        } catch (ParserConfigurationException e) {
            LogHelper.error("HttpsResultHandler", "ParserConfigurationException");
        } catch (IOException e) {
            LogHelper.error("HttpsResultHandler", "IOException");
        } catch (SAXException e) {
            LogHelper.error("HttpsResultHandler", "SAXException");
        }

        return null;
    }

}
