/*
 * Receives the end of an update: an error message or plain completion.
 */
package de.norlalin.htd.android.lib.update;

public interface UpdateResultListener {
    public void onMessage(String message);
    public void onFinished();
}
