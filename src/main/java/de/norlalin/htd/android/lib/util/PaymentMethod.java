/*
 * Holds one payment method as public fields and writes it as a <bez> XML fragment. toXml always
 * emits the type. For BEZ_LEV it adds bic, iban and holder, and for the two credit-card types it
 * adds card type, number, cvc, holder and gueltigBis. Any other type gives only the type element.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

public class PaymentMethod {

    public String label;
    public String comment = "";
    public String reference = "";
    public String type = "";
    public String bic = "";
    public String iban = "";
    public String holder = "";
    public String cardType = "";
    public String cardNumber = "";
    public String cvc = "";
    public Date validUntil = null;
    public String description = "";

    public String toXml(boolean pppIfPossible){

        String xml = "<bez>";

        xml += "<type>"+escapeXml(type)+"</type>";
        // If validUntil is null, cal keeps the current time from getInstance, so gueltigBis
        // carries the moment of the call.
        Calendar cal = Calendar.getInstance();

        if( type.compareTo("BEZ_LEV") == 0 ) {
            xml +=  "<bic>" + escapeXml(bic) + "</bic>";
            xml +=  "<iban>" + escapeXml(iban) + "</iban>";
            xml +=  "<inh>" + escapeXml(holder) + "</inh>";
        } else if(type.compareTo("BEZ_CREDITCARD") == 0 || type.compareTo("BEZ_CREDITCARDDIREKT") == 0) {
            xml +=  "<kartenTyp>" + escapeXml(cardType) + "</kartenTyp>";
            xml +=  "<kartenNr>" + escapeXml(cardNumber) + "</kartenNr>";
            xml +=  "<cvc>" + escapeXml(cvc) + "</cvc>";
            xml +=  "<inh>" + escapeXml(holder) + "</inh>";
            if (validUntil != null) {
                cal.setTime(validUntil);
            }
            xml +=  "<gueltigBis>" + DateUtil.formatIsoDateTime(cal) + "</gueltigBis>";
        }
        xml += "</bez>";
        return xml;
    }

    /**
     * String.valueOf writes a null field as the text "null" instead of failing. Each of the five
     * special characters becomes an entity, e.g. a&b<c becomes a&amp;b&lt;c.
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
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

}
