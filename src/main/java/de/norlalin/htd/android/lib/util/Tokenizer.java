package de.norlalin.htd.android.lib.util;

/**
 * Reads back what AppPrefs.prefixLength / leftPadNumber wrote one after the other: fixed-width
 * numbers and flags, and strings with a two-digit length prefix.
 */
public class Tokenizer {

    private final String text;
    private int pos = 0;

    public Tokenizer(String text) {
        this.text = text;
    }

    /** A string written by AppPrefs.prefixLength. */
    public String nextString() {
        return nextString(readInt(2));
    }

    public String nextToken() {
        return nextString();
    }

    /** The next length characters. */
    public String nextString(int length) {
        String s = text.substring(pos, pos + length);
        pos += length;
        return s;
    }

    /** A number written with the given width. */
    public int readInt(int width) {
        return Integer.parseInt(nextString(width));
    }

    /** As readInt, or defValue when the text has ended. */
    public int readInt(int width, int defValue) {
        if (pos + width > text.length()) {
            return defValue;
        }
        return readInt(width);
    }

    /** A flag written as "1" or "0". */
    public boolean readBoolean() {
        return nextString(1).equals("1");
    }
}
