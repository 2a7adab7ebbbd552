/*
 * Reads a direct-payment reply from the child elements of a DOM node into a numeric response code
 * and a payment reference. Children with other names are skipped, and a null node keeps the
 * defaults 0 and "". When an element name repeats, the last one wins.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Diese Klasse repraesentiert die Rueckantwort des Direktzahlungsvorgangs
 *
 */
public class DirectPaymentResponse {
    public int responseCode = 0;
    public String paymentRef = "";

    public DirectPaymentResponse(Node node) {
        if (node != null) {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                LogHelper.debug("DirektPaymentResponse", "Found node " + child.getNodeName());
                if (child.getNodeName().compareTo("responseCode") == 0) {
                    // Prefixing "0" makes empty text parse as 0, and "17" becomes "017", which is
                    // 17. Non-digit text makes parseInt throw out of the constructor.
                    responseCode = Integer.parseInt("0".concat(XmlHelper.getNodeText(child)));
                } else if (child.getNodeName().compareTo("responseData") == 0) {
                    XmlHelper.getNodeText(child);
                } else if (child.getNodeName().compareTo("paymentRef") == 0) {
                    paymentRef = XmlHelper.getNodeText(child);
                }
            }
        }
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public String getPaymentRef() {
        return this.paymentRef;
    }
}
