/*
 * Registration contact, card and payment data that toXml turns into one regData XML string.
 * Element order is fixed. Free-text fields pass through escapeXml, while numbers and booleans are
 * written as they are. The product type decides two things: the value written for kmGueltigBis,
 * and whether name, birth date and address are added. The product and address objects add their
 * own XML fragments.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Kontaktdaten zur Registrierung
 *
 */
public class RegistrationData {
    public String mobileNumber = "";
    public int kvpCode = 0;
    public String kmType = "";
    public String kmNumber = "";
    public Date validUntil = null;
    public PaymentMethod product = new PaymentMethod();
    public Address addressData = new Address();
    public String securityQuestion = "";
    public String securityAnswer = "";
    public String salutation = "";
    public String lastName = "";
    public String firstName = "";
    public String email = "";
    public Date birthDate = null;
    public boolean infoFlag = false;
    public boolean acceptSepaMandate = false;
    public int mode = 0;

    public int sequence;

    /**
     * Builds the XML by string concatenation; isPartialRegistration only reaches
     * addressData.toXml.
     */
    public String toXml(boolean isPartialRegistration) {
        Calendar tmp = Calendar.getInstance();
        String validUntilPad;
        // For BEZ_MNO_BILLING a fixed literal timestamp is written. Otherwise validUntil is used,
        // or the current time when validUntil is null.
        if(this.product.type.compareTo("BEZ_MNO_BILLING") == 0) {
            validUntilPad = "3014-07-31T14:30:16";
        } else {
            if (validUntil != null) {
                tmp.setTime(validUntil);
            }
            validUntilPad = DateUtil.formatIsoDateTime(tmp);
        }

        String xml = "<regData><mode>" + mode + "</mode>"
                + "<kvp>" + kvpCode + "</kvp>"
                + "<mob>" + escapeXml(mobileNumber) + "</mob>"
                + "<kmTyp>" + escapeXml(kmType) + "</kmTyp>"
                + "<kmNr>" + escapeXml(kmNumber) + "</kmNr>"
                + "<kmGueltigBis>" + validUntilPad + "</kmGueltigBis>"
                + "<frage>" + escapeXml(securityQuestion) + "</frage>"
                + "<antwort>" + escapeXml(securityAnswer) + "</antwort>"
                + "<email>" + escapeXml(email) + "</email>"
                + "<info>" + infoFlag + "</info>"
                + "<acceptSepaMandat>" + acceptSepaMandate + "</acceptSepaMandat>" + product.toXml(true);

        // tmp is reused: it is set to birthDate when there is one, and keeps the earlier value
        // otherwise.
        if (birthDate != null) {
            tmp.setTime(birthDate);
        }

        // Only BEZ_LEV and BEZ_CREDITCARD products add the personal block and address.
        if (product.type.compareTo("BEZ_LEV") == 0
                || product.type.compareTo("BEZ_CREDITCARD") == 0) {
            xml += "<anrede>" + escapeXml(salutation) + "</anrede>"
                    + "<name>" + escapeXml(lastName) + "</name>"
                    + "<vorname>" + escapeXml(firstName) + "</vorname>"
                    + "<geburtsDatum>" + DateUtil.formatIsoDateTime(tmp) + "</geburtsDatum>";
            xml += addressData.toXml(isPartialRegistration);
        }

        xml += "</regData>";
        return xml;
    }

    /**
     * Replaces the five XML special characters with entities, so "A&B<C" becomes "A&amp;B&lt;C".
     * String.valueOf turns a null value into the text "null".
     */
    private static String escapeXml(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
