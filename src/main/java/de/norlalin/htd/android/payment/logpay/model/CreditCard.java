/*
 * Holds card details read from a DOM node and offers helpers for a masked number and an issuer
 * icon. The constructor calls parse, which switches to the children of a direct creditCard child
 * when one is present and otherwise reads the given node's children. It copies the issuer, holder,
 * expiry and pan text, and a missing element leaves its field null. getIconResId and
 * getMaskedNumber both read issuer, so they rely on parse having found it.
 */
package de.norlalin.htd.android.payment.logpay.model;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.XmlSerializer;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreditCard implements Serializable {

    public String expiry;
    public String holder;
    public String issuer;
    public String pan;


    public CreditCard(Node node) {
        parse(node);
    }

    public String getExpiry() {
        return expiry;
    }

    public String getHolder() {
        return holder;
    }

    /**
     * The issuer match is exact and case-sensitive against VISA, Mastercard and AmEx. Any other
     * value returns 0, which is no drawable id, and a null issuer throws.
     */
    public int getIconResId() {
        int retval = 0;
        if (issuer.equals("VISA")) retval = R.drawable.visa;
        else if (issuer.equals("Mastercard")) retval = R.drawable.mastercard;
        else if (issuer.equals("AmEx")) retval = R.drawable.amex;
        return retval;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getPan() {
        return pan;
    }

    /**
     * Needs a pan of at least four characters; e.g. issuer "VISA" and pan "12345678" give "VISA
     * *5678".
     */
    public String getMaskedNumber() {
        return issuer+" *"+pan.substring(pan.length() -4);
    }

    public void parse(Node node) {
        NodeList coNodes = node.getChildNodes();
        NodeList childNodes = coNodes;
        for (int i = 0; i < coNodes.getLength(); ++i) { //Skip first level
            Node childNode = coNodes.item(i);
            if (childNode.getNodeName().equals("creditCard"))
            {
                childNodes = childNode.getChildNodes();
                    break;
            }
        }
        for (int i = 0; i < childNodes.getLength(); ++i) {
            Node childNode = childNodes.item(i);
            // Only element children count, and a later duplicate element replaces the earlier
            // text.
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                if (childNode.getNodeName().equals("issuer")) {
                    issuer = XmlSerializer.getNodeText(childNode);
                } else if (childNode.getNodeName().equals("holder")) {
                    holder = XmlSerializer.getNodeText(childNode);
                } else if (childNode.getNodeName().equals("expiry")) {
                    expiry = XmlSerializer.getNodeText(childNode);
                } else if (childNode.getNodeName().equals("pan")) {
                    pan = XmlSerializer.getNodeText(childNode);
                }
            }
        }
    }
}
