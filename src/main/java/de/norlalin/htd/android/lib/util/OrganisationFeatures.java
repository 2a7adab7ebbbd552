package de.norlalin.htd.android.lib.util;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Feature switches of the active organisation, from fetchOrganisationFeaturesProcessResponse.
 * Each direct child is one switch, on when its text is "true" (e.g. &lt;couponsEnabled&gt;true
 * &lt;/couponsEnabled&gt;); the child paymentConfig holds the abo payment portal links. Before
 * the first response every switch is off.
 */
public class OrganisationFeatures {

    private final Map<String, String> values = new HashMap<>();
    private PaymentConfig paymentConfig = new PaymentConfig();

    public OrganisationFeatures() {
    }

    public OrganisationFeatures(Node node) {
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node child = node.getChildNodes().item(i);
            if (child.getNodeName().equals("paymentConfig")) {
                paymentConfig = new PaymentConfig(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                values.put(child.getNodeName(), child.getTextContent().trim());
            }
        }
    }

    private boolean isOn(String name) {
        return Boolean.parseBoolean(values.get(name));
    }

    public PaymentConfig getPaymentConfig() {
        return paymentConfig;
    }

    public boolean isFeatureEnabled() {
        return isOn("logpayEnabled");
    }

    public boolean isConfigured() {
        return isOn("logpayConfigured");
    }

    public boolean isSessionValid() {
        return isOn("sessionValid");
    }

    public boolean isPayPalEnabled() {
        return isOn("paypalEnabled");
    }

    public boolean isAboManagementEnabled() {
        return isOn("aboManagementEnabled");
    }

    public boolean hasAboFeature() {
        return isAboManagementEnabled();
    }

    public boolean isCiboEnabled() {
        return isOn("ciboEnabled");
    }

    public boolean isCouponsEnabled() {
        return isOn("couponsEnabled");
    }

    public boolean useLimitedAccessToken() {
        return isOn("limitedAccessToken");
    }

    public boolean isSmSearchAvailable() {
        return isOn("smSearchEnabled");
    }
}
