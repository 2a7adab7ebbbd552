/*
 * Holds payment settings read from the child elements of a DOM node: an on/off flag and four link
 * strings. Either pass the node to the constructor, or create an empty config and call parseNode
 * later. Fields whose elements are absent keep their defaults, false and "".
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;

public class PaymentConfig {
    public boolean enabled = false;
    public String profileLink = "";
    public String orderLink = "";
    public String registerLink = "";
    public String subscriptionsLink = "";

    public PaymentConfig() {
    }

    public PaymentConfig(Node node) {
        parseNode(node);
    }

    /**
     * Elements are matched by exact name and unknown ones are ignored. Calling this again
     * overwrites only the fields whose elements appear in the new node.
     */
    public void parseNode(Node node) {
        for(int i=0; i<node.getChildNodes().getLength(); i++) {
            Node child = node.getChildNodes().item(i);

            if (child.getNodeName().equals("isEnabled")) {
                // Boolean.parseBoolean is true only for "true", ignoring case, so "yes", "1" or
                // missing text give false.
                enabled = Boolean.parseBoolean(child.getTextContent());
            } else if (child.getNodeName().equals("profileLink")) {
                profileLink = child.getTextContent();
            } else if (child.getNodeName().equals("orderLink")) {
                orderLink =  child.getTextContent();
            } else if (child.getNodeName().equals("registerLink")) {
                registerLink = child.getTextContent();
            } else if (child.getNodeName().equals("subscriptionsLink")) {
                subscriptionsLink = child.getTextContent();
            }
        }
    }

    public String getOrderLink() {
        return this.orderLink;
    }

    public String getProfileLink() {
        return profileLink;
    }

    public String getRegisterLink() {
        return this.registerLink;
    }

    public String getSubscriptionsLink() {
        return this.subscriptionsLink;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
