/*
 * Parses the token reply JSON into three optional strings, token, aboURL and screenText; a missing
 * key leaves its field null, and malformed JSON returns an object with all fields null instead of
 * throwing.
 */
package de.norlalin.htd.android.lib.abo;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponse {
	private String token;
	private String aboUrl;
	private String screenText;

	public static TokenResponse parse(String encoded) {
		TokenResponse response = new TokenResponse();
		try {
			JSONObject json = new JSONObject(encoded);
			if (json.has("token")) {
				response.token = json.getString("token");
			}
			if (json.has("aboURL")) {
				response.aboUrl = json.getString("aboURL");
			}
			if (json.has("screenText")) {
				response.screenText = json.getString("screenText");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	public String getScreenText() {
		return screenText;
	}

	public String getToken() {
		return token;
	}

	public String getAboUrl() {
		return aboUrl;
	}
}
