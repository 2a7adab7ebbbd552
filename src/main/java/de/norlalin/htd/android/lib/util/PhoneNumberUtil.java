package de.norlalin.htd.android.lib.util;

import android.widget.EditText;

/**
 * helper methods for allowed phone numbers
 */
public class PhoneNumberUtil {

    public static String padNumber(int num, int digits) {
        String strResult = num + "";
        while (strResult.length() < digits) {
            strResult = "0" + strResult;
        }
        return strResult;
    }

    /**
     * method for normalize phone number (remove whitespace, replace leading +
     * and cut a leading 0049), allowed chars will be word characters only
     *
     * @param strPhoneNumber phone number
     * @return normalized phone number
     */
    public static String normalizePhoneNumber(String strPhoneNumber) {
        String strResult = StringUtils.removeWhitespace(strPhoneNumber);

        if (strResult.startsWith("+")) {
            strResult = strResult.replace("+", "00");
        }
        if (strResult.startsWith("0049")) {
            strResult = "0" + strResult.substring(4, strResult.length());
        }

        return removeNonWordCharacters(strResult);
    }

    /**
     * method for removing every character which is not a word character
     *
     * @param strInput input string what should be normalized
     * @return input string without whitespace and non word characters
     */
    public static String removeNonWordCharacters(final String strInput) {
        return StringUtils.removeWhitespace(strInput).replaceAll("\\W", "");
    }

    /**
     * Normalizes the login/phone number in the given input field.
     *
     * @param editTextInput input field EditText object
     */
    public static void normalizeInput(EditText editTextInput) {
        String input = editTextInput.getText().toString();
        String normalizedNumber = normalizePhoneNumber(input);

        if (!input.equals(normalizedNumber)) {
            LogHelper.info("NumberUtil", "Login/number " + input + "has been unified to: " + normalizedNumber);
        }
        editTextInput.setText(normalizedNumber);
    }
}
