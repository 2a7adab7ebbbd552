/*
 * Declares callbacks for a mode response result or a notice text.
 */
package de.norlalin.htd.android.lib.task;

import de.norlalin.htd.android.lib.util.ModeResponse;

public interface ResponseCallback {
    void onResult(ModeResponse result);

    void onNotice(String notice);
}
