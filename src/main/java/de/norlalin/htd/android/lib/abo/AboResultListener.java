package de.norlalin.htd.android.lib.abo;

/**
 * Receives the outcome of a TokenFetchTask, on the task's background thread.
 */
public interface AboResultListener {

    /**
     * The endpoint answered with a token.
     */
    void onSuccess(TokenResponse response);

    /**
     * No token: the message is the raw answer, "No response", or null after a failure.
     */
    void onError(String message);
}
