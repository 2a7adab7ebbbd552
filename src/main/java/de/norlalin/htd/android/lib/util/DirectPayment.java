/*
 * Holds one direct-payment option as six string fields read from a JSON object. fromJson fills all
 * fields or, if any key is missing or unreadable, returns a fresh empty instance. Callers can then
 * use hasName to tell a usable option from an empty one.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectPayment {

	public String name = "";
	public String limit = "";
	public String feePerc = "";
	public String feeAbs = "";
	public String msg = "";
	public String data = "";

	static public DirectPayment fromJson(JSONObject j) {
		DirectPayment p = new DirectPayment();

		try {
			// getString throws when a key is absent, so the partly filled object is discarded and
			// every field keeps its "" default.
			p.name = j.getString("name");
			p.limit = j.getString("limit");
			p.feePerc = j.getString("feePerc");
			p.feeAbs = j.getString("feeAbs");
			p.msg = j.getString("msg");
			p.data = j.getString("data");
		} catch (JSONException e) {
			e.printStackTrace();
			return new DirectPayment();
		}

		return p;
	}

	public boolean hasName() {
		return StringUtils.isValid(this.name);
	}
	
	@Override
	public String toString() {
		// Labels the name as m_Key and the other values with m_ prefixes; the output is used in
		// debug logging.
		return "DirectPayment [m_Key=" + this.name + ", m_Limit="
				+ this.limit + ", m_fee_perc="
				+ this.feePerc + ", m_fee_abs=" + this.feeAbs
				+ ", m_msg="
				+ this.msg + ", m_data="
				+ this.data + "]";
	}

	public String getName() {
		return name;
	}
}
