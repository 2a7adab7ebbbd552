/*
 * Maps document type codes, keys starting with KM_, to display labels in German and English. Both
 * tables are filled once in static initialisers with the same sixteen keys. getLabel picks one
 * table from the device's default locale at each call, so a change of locale takes effect on the
 * next lookup without reloading anything.
 */
package de.norlalin.htd.android.payment.logpay.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class IdDocumentNames {

    /**
     * German labels per code; this table is also the fallback for every locale whose language is
     * not English.
     */
    public static Map<String, String> germanLabels = new HashMap<String, String>();

    static {
        germanLabels.put("KM_DPA", "Deutscher Personalausweis");
        germanLabels.put("KM_EC", "EC-Karte");
        germanLabels.put("KM_KREDITKARTE", "Kreditkarte");
        germanLabels.put("KM_KUNDENKARTE", "OEPV-Kundenkarte");
        germanLabels.put("KM_REISEPASS", "Deutscher EU-Reisepass");
        germanLabels.put("KM_SCHUELERAUSWEIS", "Schülerausweis");
        germanLabels.put("KM_TELEFONNUMMER", "Telefonnummer");
        // KM_UNBEKANNT labels the state where no document has been chosen yet, so it also needs a
        // label.
        germanLabels.put("KM_UNBEKANNT", "noch nicht gewählt");
        germanLabels.put("KM_DPA_EA", "Elektronischer Aufenthaltstitel");
        germanLabels.put("KM_DPA_V", "Vorläufiger dt. Personalausweis");
        germanLabels.put("KM_DIENSTAUSWEIS", "Dienstausweis");
        germanLabels.put("KM_EC_B", "Bankkarte");
        germanLabels.put("KM_EC_G", "giroCard");
        germanLabels.put("KM_EC_M", "MAESTRO-Karte");
        germanLabels.put("KM_T", "Token");
        germanLabels.put("KM_FOTOIDENTIFICATION", "Lichtbildausweis");
    }

    /**
     * English labels with exactly the keys of germanLabels, so switching locale never changes
     * which codes resolve.
     */
    public static Map<String, String> englishLabels = new HashMap<String, String>();

    static {
        englishLabels.put("KM_DPA", "German identity card");
        englishLabels.put("KM_EC", "EC card");
        englishLabels.put("KM_KREDITKARTE", "Credit card");
        englishLabels.put("KM_KUNDENKARTE", "OEPV customer card");
        englishLabels.put("KM_REISEPASS", "German EU passport");
        englishLabels.put("KM_SCHUELERAUSWEIS", "Student identity card");
        englishLabels.put("KM_TELEFONNUMMER", "Telephone number");
        englishLabels.put("KM_UNBEKANNT", "not yet selected");
        englishLabels.put("KM_DPA_EA", "Electronic residence permission");
        englishLabels.put("KM_DPA_V", "Preliminary german ID card");
        englishLabels.put("KM_DIENSTAUSWEIS", "official ID card");
        englishLabels.put("KM_EC_B", "Banking card");
        englishLabels.put("KM_EC_G", "giroCard");
        englishLabels.put("KM_EC_M", "MAESTRO card");
        englishLabels.put("KM_T", "Token");
        englishLabels.put("KM_FOTOIDENTIFICATION", "Photo identification");
    }

    /**
     * Only the language "en" selects English; e.g. a locale en_GB has language "en" and gets
     * English, while "fr" gets German. An unknown or null code returns null from HashMap.get, so
     * callers must handle a missing label.
     */
    public static String getLabel(String type) {
        Map<String, String>map;
        if ("en".equals(Locale.getDefault().getLanguage())) map = englishLabels;
        else map = germanLabels;
        return map.get(type);
    }
}
