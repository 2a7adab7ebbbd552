/*
 * Static string helpers for splitting, blank checks, entity escaping, whitespace removal, a name
 * lookup by verbund id and locale-aware formatting.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Locale;
import java.util.Vector;

public class StringUtils {

    /**
     * A null p_value throws, and an empty one gives an empty vector. The delimiter is a regular
     * expression for split, and String.split drops trailing empty tokens: "a,b,,c" split on ","
     * gives [a, b, "", c], while "a,b," gives [a, b].
     */
    public static Vector<String> splitToVector(String p_value, String p_delimiter) {
		Vector<String> _output = new Vector<>();

		if (p_value.length() > 0) {
			if (p_delimiter != null && p_delimiter.length() > 0 && p_value.indexOf(p_delimiter) >= 0) {
				String[] _tokens = p_value.split(p_delimiter);

				for (int i = 0; i < _tokens.length; i++) {
					_output.add(_tokens[i]);
				}
			} else {
				_output.add(p_value);
			}
		}

		return _output;
	}

	/**
	 * Existing '#' characters also split, because dots are first turned into '#': "a.b#c" gives
	 * [a, b, c].
	 */
	public static String[] splitPath(String path) {
		String _path = path.replace(".", "#").trim();
		String[] _segments = _path.split("#");

		return _segments;
	}

	public static boolean isBlank(String p_input) {
		return (p_input == null || p_input.trim().equals(""));
	}

	public static boolean isValid(String p_input) {
		// Unlike isBlank, this also rejects the literal text "null".
		return (p_input != null && !"".equals(p_input.trim()) && !p_input.equals("null"));
	}

	public static String escapeUmlauts(String txt) {
		return txt.replaceAll("ü", "&uuml;")
				.replaceAll("ä", "&auml;")
				.replaceAll("ö", "&ouml;")
				.replaceAll("ß", "&szlig;")
				.replaceAll("Ü", "&Uuml;")
				.replaceAll("Ö", "&Ouml;")
				.replaceAll("Ä", "&Auml;");
	}

	public static String removeWhitespace(String input) {
		return input.replaceAll("\\s", "").trim();
	}


    public static String escapeXml(String value) {
        // "&" is replaced first, so the entities added later are not escaped again: "<" becomes
        // "&lt;", not "&amp;lt;".
        return value.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&apos;");
    }

    /**
     * Returns a fixed name for verbund ids 54, 57 and 44, and an empty string for any other id.
     */
    public static String getCompanyName() {
        switch (VerbundHolder.getVerbundId()) {
            case 54:
                return "Transit Alpha";
            case 57:
                return "Transit Beta";
            case 44:
                return "Transit Gamma";
            default:
                return "";
        }
    }

	public static String format(String format, Object... args) {
		// Uses the device locale, so "%.1f" of 1.5 gives "1,5" under a German locale.
		return String.format(Locale.getDefault(), format, args);
	}
}
