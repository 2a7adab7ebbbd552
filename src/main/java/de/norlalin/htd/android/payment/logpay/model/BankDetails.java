/*
 * Builds bank account details from a DOM node for display. The constructor runs parse, which
 * accepts either the bankDetails element itself or a node whose direct child is that element. It
 * copies the holder, iban and bank text into public fields, and a field stays null when its
 * element is absent. getMaskedIban combines bank with the last four characters of the IBAN.
 */
package de.norlalin.htd.android.payment.logpay.model;

import de.norlalin.htd.android.lib.util.XmlSerializer;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BankDetails implements Serializable {

    public String holder;
    public String iban;
    public String bank;

    public BankDetails(Node node) {
        parse(node);
    }

    public String getBank() {
        return bank;
    }

    public String getHolder() {
        return holder;
    }

    public String getIban() {
        return iban;
    }

    /**
     * Requires iban to be non-null with at least four characters, otherwise substring throws; e.g.
     * bank "X" and iban "ABCD1234" give "X *1234".
     */
    public String getMaskedIban() {
        return bank+" *"+iban.substring(iban.length() -4);
    }

    public void parse(Node node) {
        NodeList coNodes = node.getChildNodes();
        NodeList childNodes = coNodes;
        // If a direct child is named bankDetails, its children are read instead and the search
        // stops at the first match; with no match the node's own children are used, so both shapes
        // parse.
        for (int i = 0; i < coNodes.getLength(); ++i) { //Skip first level
            Node childNode = coNodes.item(i);
            if (childNode.getNodeName().equals("bankDetails"))
            {
                childNodes = childNode.getChildNodes();
                break;
            }
        }
        for (int i = 0; i < childNodes.getLength(); ++i) {
            Node childNode = childNodes.item(i);
            // Text and other non-element children are skipped, and a repeated element overwrites
            // the earlier value.
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                if (childNode.getNodeName().equals("holder")) {
                    holder = XmlSerializer.getNodeText(childNode);
                } else if (childNode.getNodeName().equals("iban")) {
                    iban = XmlSerializer.getNodeText(childNode);
                } else if (childNode.getNodeName().equals("bank")) {
                    bank = XmlSerializer.getNodeText(childNode);
                }
            }
        }
    }

}
