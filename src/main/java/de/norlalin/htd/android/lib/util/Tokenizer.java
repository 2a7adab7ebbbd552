package de.norlalin.htd.android.lib.util;

/**
 * Reads back text written with AppPrefs.prefixLength and AppPrefs.leftPadNumber: fixed-width
 * numbers, "1"/"0" flags and strings preceded by their two-digit length.
 */
public class Tokenizer {

    private final String text;
    private int position = 0;

    public Tokenizer(String text) {
        this.text = text;
    }

    /**
     * The next string written with AppPrefs.prefixLength.
     */
    public String nextString() {
        return nextString(readInt(2));
    }

    public String nextString(int length) {
        String result = text.substring(position, position + length);
        position += length;
        return result;
    }

    public int readInt(int digits) {
        return Integer.parseInt(nextString(digits));
    }

    public boolean readBoolean() {
        return nextString(1).equals("1");
    }
}
