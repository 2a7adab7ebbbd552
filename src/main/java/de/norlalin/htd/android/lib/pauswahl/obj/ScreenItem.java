/*
 * Top-level menu entry with a title, an optional icon and color, and an array of references to
 * Screen2 entries. fromJson fills the array by each entry's 1-based "pos" and passes all values to
 * the constructor.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.pauswahl.adapter.MenuItem2;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenItem implements MenuItem2 {

	public String m_title;
	public String m_icon;
	public String m_color;
	public int[] m_refEntriesScreen2;

	public static ScreenItem fromJson(JSONObject json) throws JSONException {
		JSONArray entries = json.getJSONArray("entry");
		// The array length equals the number of entries, so a valid pos lies between 1 and that
		// count.
		int[] refEntriesScreen2 = new int[entries.length()];
		
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			
			int position = entry.getInt("pos") - 1; // Positionen sind 1 basiert
			// Out-of-range positions are logged and skipped, leaving 0 in the unused slot.
			// Example: three entries with pos 1, 2 and 4 give position 3 for the last, which is
			// rejected, so index 2 stays 0. A repeated pos overwrites the earlier value.
			if (position < 0 || position >= refEntriesScreen2.length) {
				LogHelper.error("Screen1Item", "Ungültige Position des Items: " + entry.toString());
				continue; // Nächstes Item parsen
			}
			
			refEntriesScreen2[position] = entry.getInt("value");
		}
		
		String title = json.getString("title");
		// isNull is true both for an absent key and for JSON null, so either case gives a null
		// icon or color.
		String icon = json.isNull("icon") ? null : json.getString("icon");
		String color = json.isNull("color") ? null : json.getString("color");

		return new ScreenItem(title, icon, color, refEntriesScreen2);
	}

	public ScreenItem(String title, String icon, String color, int[] refEntriesScreen2) {
		m_title = title;
		m_icon = icon;
		m_color = color;
		m_refEntriesScreen2 = refEntriesScreen2;
	}

	@Override
	public String getBackgroundName(){
		return m_color;
	}

	@Override
	public String getIconName(){
		return m_icon;
	}

	@Override
	public String getTitle() {
		return m_title;
	}

	public int[] getRefEntriesScreen2() {
		return m_refEntriesScreen2;
	}

	@Override
	public String toString() {
		return "Screen1Item [m_title="
				+ m_title + ", m_icon=" + m_icon + ", m_color=" + m_color + ", m_refEntriesScreen2="
				+ Arrays.toString(m_refEntriesScreen2) + "]";
	}

}
