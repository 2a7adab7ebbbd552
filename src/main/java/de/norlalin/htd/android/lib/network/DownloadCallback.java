/*
 * Adds a result hook to the progress callbacks; DownloadTask passes the process name to it.
 */
package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.callback.ProgressCallback;

public interface DownloadCallback extends ProgressCallback {
	void onResult(String result);
}
