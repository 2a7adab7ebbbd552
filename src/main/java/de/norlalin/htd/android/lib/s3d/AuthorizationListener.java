/*
 * Callback contract for the web view: extracted MD and PaRes values, load progress, page errors.
 */
package de.norlalin.htd.android.lib.s3d;

public interface AuthorizationListener {

    void onAuthorized(String MD, String PaRes, String targetUrl);

    void onProgress(int progress);

    void onError(int errorCode, String description, String failingUrl);

}
