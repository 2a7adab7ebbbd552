/*
 * Formats a card number field into groups of four digits separated by spaces while the user types.
 * afterTextChanged first lets the inherited applyFormatting decide whether to go on, then repairs
 * deletions and rebuilds the spacing. The inherited separator field keeps the last formatted text
 * so that shrinking input can be detected, and inserting marks edits made by the watcher itself.
 */
package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Implementation of TextWatcher that groups digits while typing to
 * ensure better readability.
 */
public class DigitGroupingWatcher extends CardNumberFormatter implements TextWatcher {

    public DigitGroupingWatcher(EditText editText) {
        this.editText = editText;
    }
    
    @Override
    public void afterTextChanged(Editable editable) {
        if(!applyFormatting(editable, this))
            return; 

        // text got shorter by user input: drop a trailing space and re-split groups longer than four digits
        if (!locked && (separator.length() > editable.length()) && !inserting) {
            if (editable.length() > 0 && (editable.length() % 5) == 0) {
                  char charIndex = editable.charAt(editable.length() - 1);
                  if (' ' == charIndex) {
                    inserting = true;
                    editable.delete(editable.length() - 1, editable.length());
                  }
            }
            
            String[] parts = TextUtils.split(editable.toString(), String.valueOf(' '));
            for (int i = 0; i < parts.length; i++) {
               if (parts[i].length() > 4) {
                   // Index 5*i+3 is the fourth character of group i, e.g. group 1 starts at 5, so
                   // index 8 is deleted.
                   int charIndex = (5 * i) + 3;
                   inserting = true;
                   editable.delete(charIndex, charIndex + 1);
               }
            }
        } else {
            inserting = false;
        }

        // Every fifth position (index 4, 9, 14) must hold a space. A digit there gets a space
        // inserted before it while there are at most four groups, and any non-digit elsewhere is
        // deleted.
        for (int i = 0; i < editable.length(); i++) {
            char c = editable.charAt(i);
            int realPos = i + 1;
            if (realPos % 5 == 0) {
              if (Character.isDigit(c)) {
                  String[] single = TextUtils.split(editable.toString(), String.valueOf(' '));
                  if (single.length <= 4) {
                      inserting = true;
                      editable.insert(i, String.valueOf(' '));
                  }
              }
            } else {
                if (!Character.isDigit(c)) {
                    inserting = true;
                    editable.delete(i, i + 1);
                }
            }
        }
        separator = editable.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clears any error shown on the field as soon as the text changes.
        editText.setError(null);
    }
}
