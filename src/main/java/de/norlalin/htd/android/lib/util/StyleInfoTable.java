/*
 * Fills the inherited colors map from XML or a database cursor, and builds the SQL that selects,
 * inserts and deletes the style rows of one kvp id. Color codes from XML are converted from
 * RRGGBBAA to Android's #AARRGGBB form before they are stored.
 */
package de.norlalin.htd.android.lib.util;

import android.database.Cursor;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.norlalin.htd.android.lib.client.dao.ColorScheme;

public class StyleInfoTable extends ColorScheme {

	/**
	 * Element text of length 6 or 8 is normalized and stored under the element name. Any other
	 * element text goes under "buttonImage", so with several such elements the last one wins.
	 */
	public void loadFromXml(Node p_node) {
		NodeList _cList = p_node.getChildNodes();

		for (int i = 0; i < _cList.getLength(); i++) {
			Node _n = _cList.item(i);

			if (_n.getNodeType() == Node.ELEMENT_NODE) {
				String _code = _n.getTextContent();

				if (isColorCode(_code)) {
					String _colorcode = normalizeColor(_n.getTextContent());

					this.colors.put(_n.getNodeName(), _colorcode);
				} else this.colors.put("buttonImage", _n.getTextContent());
			}
		}
	}

	/**
	 * Checks only the length, not whether the characters are hex digits.
	 */
	public final boolean isColorCode(String code) {
		return (code.length() == 6 || code.length() == 8);
	}

	public String buildSelectSql(int p_kvpID) {
		return "SELECT * FROM style WHERE id_kvp = " + p_kvpID;
	}

	/**
	 * A null cursor leaves colors unchanged. Otherwise the map is cleared first, so it holds only
	 * the cursor's name and value rows.
	 */
	public void loadFromCursor(Cursor p_rs) {
		if (p_rs == null)
			return;

		colors.clear();

		while (p_rs.moveToNext()) {
			String _name = p_rs.getString(p_rs.getColumnIndex("name"));
			String _value = p_rs.getString(p_rs.getColumnIndex("value"));

			this.colors.put(_name, _value);
		}
	}

	// Converts RRGGBBAA into Android's #AARRGGBB form
	public final String normalizeColor(String p_code) {
		String _code;

		// Example: "FF000080" becomes "#80FF0000", with the last two characters moved to the front
		// as alpha.
		if (p_code.length() == 8) {
			_code    = p_code.substring(0, 6);
			String _alpha   = p_code.substring(6, 8);

			_code = '#' + _alpha + _code;
		} else if (p_code.length() == 6) {
			_code = '#' + p_code;
		} else {
			_code = "#00000000"; // transparent
		}

		// A failed parse is only logged, and the code is returned anyway.
		try {
			Color.parseColor(_code);
		} catch (IllegalArgumentException ex) {
			LogHelper.error("StyleInfoTable", "IllegalArgumentException when parsing color " + _code);
		}

		return _code;
	}

	/**
	 * Returns one INSERT template mapped to a [name, value] pair per color. The ##kvp##, ##name##
	 * and ##value## placeholders are left for the caller to replace.
	 */
	public HashMap<String, Vector<String[]>> buildInsertSql() {
		HashMap<String, Vector<String[]>> _output = new HashMap<>();
		Vector<String[]> _params = new Vector<>();

		for (String name : colors.keySet()) {
			String _value = colors.get(name);

			_params.add(new String[]{name, _value});
		}

		_output.put("INSERT INTO style(id_kvp, name, value) " +
				"VALUES (##kvp##, '##name##', '##value##')", _params);

		return _output;
	}

	public String buildDeleteSql(int p_kvpId) {
		return "DELETE FROM style WHERE id_kvp = " + p_kvpId;
	}
}
