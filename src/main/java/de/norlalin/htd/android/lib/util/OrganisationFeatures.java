package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.HashMap;

/**
 * The payment features of an organisation, as answered to web.FetchOrganisationFeaturesProcess.
 * Each child element of the response is kept by name with its text ("true"/"false" for flags);
 * a paymentConfig child becomes the PaymentConfig. The empty instance stands for "not loaded yet".
 */
public class OrganisationFeatures {

    private final HashMap<String, String> features = new HashMap<>();
    private PaymentConfig paymentConfig = new PaymentConfig();
    private boolean loaded = false;

    public OrganisationFeatures() {
    }

    public OrganisationFeatures(Node node) {
        loaded = true;
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (child.getNodeName().equals("paymentConfig")) {
                paymentConfig = new PaymentConfig(child);
            } else {
                features.put(child.getNodeName(), child.getTextContent());
            }
        }
    }

    public boolean isEnabled(String feature) {
        return Boolean.parseBoolean(features.get(feature));
    }

    /** True once the organisation's features have been loaded. */
    public boolean isFeatureEnabled() {
        return loaded;
    }

    public boolean isSessionValid() {
        return isEnabled("sessionValid");
    }

    public boolean isConfigured() {
        return isEnabled("configured");
    }

    public boolean isPayPalEnabled() {
        return isEnabled("payPalEnabled");
    }

    public PaymentConfig getPaymentConfig() {
        return paymentConfig;
    }
}
