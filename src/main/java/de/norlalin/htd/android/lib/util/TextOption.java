/*
 * Pairs an id with a text, built directly or from a JSON object. fromJson returns id 0 with empty
 * text, instead of throwing, when either key is missing or id cannot be read as an int.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class TextOption {
	public final int id;
	public final String text;

    public TextOption(final int id, final String text) {
        this.id = id;
        this.text = text;
    }

    public String getText() {
        return text;
    }

	public static TextOption fromJson(final JSONObject textData) {
		try {
			int id = textData.getInt("id");
			String text = textData.getString("text");
			return new TextOption(id, text);
		} catch (final JSONException e) {
			return new TextOption(0, "");
		}
    }

	public int getId() {
		return this.id;
	}
}
