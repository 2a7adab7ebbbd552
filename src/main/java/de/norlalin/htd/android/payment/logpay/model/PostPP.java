/*
 * Reads the PayPal e-mail of a LogPay method from XML. parse first looks for a postPP child and
 * descends into it, otherwise it reads the given node's own children, so both the element and its
 * parent are accepted.
 */
package de.norlalin.htd.android.payment.logpay.model;

import de.norlalin.htd.android.lib.util.XmlSerializer;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Details of a LogPay PayPal method (type POSTPP); its reference is the PayPal e-mail address.
 */
public class PostPP implements Serializable {

    public String email;

    public PostPP(Node node) {
        parse(node);
    }

    public String getReference() {
        return email;
    }

    public void parse(Node node) {
        NodeList coNodes = node.getChildNodes();
        NodeList childNodes = coNodes;
        for (int i = 0; i < coNodes.getLength(); ++i) { //Skip first level
            Node childNode = coNodes.item(i);
            if (childNode.getNodeName().equals("postPP"))
            {
                childNodes = childNode.getChildNodes();
                break;
            }
        }
        for (int i = 0; i < childNodes.getLength(); ++i) {
            Node childNode = childNodes.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                // Either element name sets email, and a later one overwrites an earlier one. With
                // neither present, email and getReference stay null.
                if (childNode.getNodeName().equals("email") || childNode.getNodeName().equals("paypalEmail")) {
                    email = XmlSerializer.getNodeText(childNode);
                }
            }
        }
    }

}
