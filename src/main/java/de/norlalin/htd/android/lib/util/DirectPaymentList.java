/*
 * Collects direct-payment options from the "item" array of the JSON object under a given key into
 * a map keyed by option name. Entries whose name fails StringUtils.isValid are skipped. If a later
 * entry has the same name, it replaces the earlier one.
 */
package de.norlalin.htd.android.lib.util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPaymentList {

	public HashMap<String, DirectPayment> payments = new HashMap<String, DirectPayment>();

	static public DirectPaymentList fromJson(JSONObject j, String orderJsonKey) {
		DirectPaymentList list = new DirectPaymentList();

		JSONArray paymentAliases = null;
		try {
			// A missing or JSON-null key gives an empty list and does not count as an error.
			if (!j.isNull(orderJsonKey)) {

				paymentAliases = j.getJSONObject(orderJsonKey).getJSONArray("item");
				for (int i = 0; i < paymentAliases.length(); i++) {
					list.addPayment(DirectPayment.fromJson(paymentAliases.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON error, for example the key holding no "item" array, drops the entries added
			// so far and returns an empty list.
			return new DirectPaymentList();
		}

		return list;
	}

	public void addPayment(DirectPayment payment) {
		if (payment.hasName()) {
			// DEBUG
			LogHelper.debug(DirectPaymentList.class.getName(), "addDirectPayment: " + payment.toString());
			this.payments.put(payment.getName(), payment);
		}
	}

}
