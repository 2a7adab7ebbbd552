/*
 * Holds a titled list of ScreenItem entries. fromJson builds it from a "title" string and a
 * "screenItem" array, parsing the entries in array order and appending each through addItem.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Screen {
	
	public List<ScreenItem> m_items = new ArrayList<>();
	public String m_title;
	
	public static Screen fromJson(JSONObject json) throws JSONException {
		// A missing "title" or "screenItem" key makes org.json throw JSONException, which
		// propagates, so no partial Screen is returned.
		Screen screen = new Screen(json.getString("title"));
		
		JSONArray items = json.getJSONArray("screenItem");
		for (int i = 0; i < items.length(); i++)
			screen.addItem(ScreenItem.fromJson(items.getJSONObject(i)));
		
		return screen;
	}
	
	public Screen(String title) {
		m_title = title;
	}

	@Override
	public String toString() {
		return "Screen1 [m_title="
				+ m_title + ", m_items=" + m_items + "]";
	}
	
	public final void addItem(ScreenItem item) {
		m_items.add(item);
	}

	public List<ScreenItem> getItems() {
		return m_items;
	}

}
