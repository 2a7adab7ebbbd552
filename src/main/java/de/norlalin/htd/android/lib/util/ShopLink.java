package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object container for the shopLinkDetails
 */
public class ShopLink {
    public final int type;
    public final String url;
    public final String text;

    public ShopLink(int aType, String aUrl, String aText) {
        this.type = aType;
        this.url = aUrl;
        this.text = aText;
    }

    /**
     * Creates a ShopLink from its JSON representation, or a default one if parsing fails
     *
     * @param aObject the JSON object holding typ, url and text
     *
     * @return ShopLink
     */
    public static ShopLink fromJson(JSONObject aObject) {
        // typ, url and text are all required. A missing or wrongly typed key falls back to the
        // default link.
        try {
            int type = aObject.getInt("typ");
            String url = aObject.getString("url");
            String text = aObject.getString("text");
            return new ShopLink(type, url, text);

        } catch (JSONException e) {
            e.printStackTrace();
            // The fallback uses the http form of the shop address with a trailing slash, and type
            // 1.
            final String alternativeUrl = "https://www.ticketshop.example".replace("https", "http") + "/";
            return new ShopLink(1, alternativeUrl, "Bitte akzeptieren Sie für die Nutzung des HandyTicket Kaufes die AGB und Datenschutzbestimmungen.");
        }

    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }
}
