/*
 * Builds a Notice subclass from one JSON entry. The inherited code gets the given id and message
 * gets the title, while two arrays hold six filter values and the column indexes of the next
 * parameters. A JSONException during parsing returns an empty entry instead of throwing.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.client.dao.Notice;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datenmodell für den Screen 2
 *
 */
public class Screen2Entry extends Notice {
	
	public long[] filter = null;
	public int[] nextParams = null;

	public static Screen2Entry fromJson(int id, JSONObject entryJSON) {
		try {			
			Screen2Entry entry = new Screen2Entry();
			entry.code = id;

			// Fixed slot order is 0 ts, 1 area, 2 time, 3 user, 4 comf, 5 qual. Each value is read
			// from the nested "filter" object with -1L passed as the default.
			long[] filter = new long[6];
			filter[0] = JsonUtils.getNestedLong(entryJSON, "filter", "ts", -1L);
			filter[1] = JsonUtils.getNestedLong(entryJSON, "filter", "area", -1L);
			filter[2] = JsonUtils.getNestedLong(entryJSON, "filter", "time", -1L);
			filter[3] = JsonUtils.getNestedLong(entryJSON, "filter", "user", -1L);
			filter[4] = JsonUtils.getNestedLong(entryJSON, "filter", "comf", -1L);
			filter[5] = JsonUtils.getNestedLong(entryJSON, "filter", "qual", -1L);

			JSONArray params = entryJSON.getJSONObject("nextparam").getJSONArray("param");

			// The array length equals the number of params. "pos" is 1-based, must lie between 1
			// and that count, and chooses the slot; slots that no param names stay 0, and a
			// repeated pos overwrites the earlier value.
			int[] nextParams = new int[params.length()];
			for (int p = 0; p < params.length(); p++) {
				JSONObject nextParam = params.getJSONObject(p);

				int pos = nextParam.getInt("pos");

				// Example: a param with pos 2 stores AppPrefs.indexOfColumn of its "value" string
				// at index 1.
				nextParams[pos - 1] = AppPrefs.indexOfColumn(nextParam.getString("value"));
			}

			// Fields are assigned only after every read has succeeded; on failure the partly built
			// entry is dropped.
			entry.message = entryJSON.getString("title");
			entry.filter = filter;
			entry.nextParams = nextParams;

			return entry;
		} catch (JSONException ex) {
			ex.printStackTrace();
			// This fallback entry has null filter and nextParams.
			return new Screen2Entry();
		}
	}

	public Screen2Entry() {

	}

	public long[] getFilter(){
		return filter;
	}

	public int[] getNextParams(){
		return nextParams;
	}

	@Override
	public String toString(){
		// filter and nextParams are set after a successful fromJson; null arrays print as empty.
		StringBuilder sb = new StringBuilder();

		sb.append("ID: ").append(code).append(" / ");
		sb.append("Title: ").append(message).append(" / ");

		sb.append("Filter: ");
		sb.append("[");
		// Each element is followed by ", ", including the last, e.g. "[-1, 3, ]".
		for (int f = 0; filter != null && f < filter.length; f++)
			sb.append(filter[f]).append(", ");
		sb.append("] / ");

		sb.append("NextParams: ");
		sb.append("[");
		for (int p = 0; nextParams != null && p < nextParams.length; p++)
			sb.append(nextParams[p]).append(", ");
		sb.append("]");

		return sb.toString();
	}

}
