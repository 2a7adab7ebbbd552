package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * GroupedDigitWatcher is a helper class that reformats a text sequence
 * as the user types it, with separators at positions 4 and 11,
 * allowing only digits to be entered, discarding all non-digit characters.
 */
public class GroupedDigitWatcher extends CardNumberFormatter implements TextWatcher {
    /**
     * Constructor
     */
    public GroupedDigitWatcher(EditText editText) {
        this.editText = editText;
    }


    /**
     * Reformats the text entered by the user
     *
     * @param s needs to get formatted (in place)
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Stop unless the base formatter allows processing this change
        if (!applyFormatting(s, this)){
            return;
        }
        boolean alreadyCorrect = false ;
        // separator holds the text as formatted on the previous pass, so a shorter text now means
        // the user deleted something.
        if (!locked && separator.length() > s.length()) {

            alreadyCorrect = true;
        }

        //Check if this is a deletion, and the user has just deleted a space
        if (alreadyCorrect && !inserting) {

            //If the user has just deleted a space before a digit, then we delete again, so that the digit gets deleted too
            if ((s.length() == 5 || s.length() == 12) && ' ' == s.charAt(s.length() - 1)) {
                // Every edit to s re-enters this watcher. inserting marks such a pass so it is not
                // taken as a new user deletion. A separator left trailing at length 5 or 12 is
                // removed along with the deleted digit.
                inserting = true;
                s.delete(s.length() - 1, s.length());
            }

            String str[] = TextUtils.split(s.toString(), String.valueOf(' '));
            //for cases like ( 1234 56, if the user selects 2, 3, 5 and delete all)
            for (int i = 0; i < str.length; i++) {
                String str2 = str[i];

                // Deleting a selection can merge groups. A first group over 4 characters or a
                // second over 6 loses one character.
                if (i == 0 && str2.length() > 4) {

                    inserting = true;
                    s.delete(3, 4);
                } else if (i == 1 && str2.length() > 6) {

                    inserting = true;
                    s.delete(10, 11);
                }
            }

        } else {
            inserting = false;
        }

        //Check each char is either a digit or whitespace and format accordingly
        for (int i = 0; i < s.length(); i++) {

            char c = s.charAt(i);

            //For space insertion and backspace deletion
            if (i == 4) {
                // Separators belong at index 4 and 11, giving 4 digits, 6 digits and then the
                // rest, e.g. "1234 567890 12". Every other non-digit is removed.
                insertSpaceIfDigit(s, i, c);
            } else if (i == 11) {
                insertSpaceIfDigit(s, i, c);
            } else if (!Character.isDigit(c)) {

                inserting = true;
                s.delete(i, i + 1);

            }
        }

        // Kept as the reference for the next call's deletion check.
        separator = s.toString();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not used here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears a previously shown validation error.
        editText.setError(null);
    }

}
