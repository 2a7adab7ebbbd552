package de.norlalin.htd.android.lib.util;

import android.widget.TextView;

/**
 * View helpers.
 */
public class ViewUtils {

    /**
     * The field's text, trimmed; "" when it is empty.
     */
    public static String toContent(TextView field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }
}
