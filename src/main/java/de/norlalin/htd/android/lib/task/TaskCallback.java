/*
 * Declares callbacks for a string result, a plain failure or a message.
 */
package de.norlalin.htd.android.lib.task;

public interface TaskCallback {
    void onResult(String data);

    void onFailure();

    void onMessage(String message);
}
