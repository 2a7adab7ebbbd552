/*
 * Reads the introduction, conditions link and information texts of a checkout payment reply from a
 * DOM node into public fields. The constructor runs parse right away, and the getters only return
 * what parse stored, so a field stays null when its element is missing.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckoutPaymentInfo {

    public String introduction;
    public String conditionsLink;
    public String information;

    public CheckoutPaymentInfo(Node node) {
        parse(node);
    }

	public String getConditionsLink() {
        return conditionsLink;
    }

	public String getInformation() {
        return information;
    }

	public String getIntroduction() {
        return introduction;
    }

	/**
	 * If a child named checkoutPaymentResponse exists, the loop descends into the first such
	 * child; otherwise the given node's own children are read. Only element nodes count, and when
	 * a name repeats, the last one wins.
	 */
	public void parse(Node node) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            if (n.getNodeName().equals("checkoutPaymentResponse")) {
                nodes = n.getChildNodes();
                break;
            }
        }

        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("introduction")) {
                    introduction = XmlSerializer.getNodeText(n);
                } else if (n.getNodeName().equals("conditionsLink")) {
                    conditionsLink = XmlSerializer.getNodeText(n);
                } else if (n.getNodeName().equals("information")) {
                    information = XmlSerializer.getNodeText(n);
                }
            }
        }
    }
}
