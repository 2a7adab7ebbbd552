/*
 * Runs one service request off the main thread and reports back on it. doInBackground turns its
 * string arguments into a ServiceRequest, sends it with ServiceRequester and hands any non-null
 * response to ProcessDataHandler. onPostExecute then hides the callback's progress display and
 * calls onResult with the process name, not with the response. Both cancellation paths also hide
 * the progress display.
 */
package de.norlalin.htd.android.lib.network;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

import org.w3c.dom.Element;

public class DownloadTask extends AsyncTask<String, Integer, Void> {

    private ServiceRequest request;
    private DownloadCallback callback;
    private final String processName;
    private boolean plain;

    public DownloadTask(DownloadCallback callback, String processName) {
        this.callback = callback;
        this.processName = processName;
        this.request = null;
        this.plain = false;
    }

    public DownloadTask(DownloadCallback callback, String processName, boolean plain) {
        this.callback = callback;
        this.processName = processName;
        this.request = null;
        this.plain = plain;
    }

    @Override
    protected Void doInBackground(String... params) {

        // With four arguments they map to scode, target, uid and pin. With three the uid is null,
        // so ServiceRequest falls back to the stored uid, and the third argument is the pin. Fewer
        // than three arguments throws.
        if (params.length > 3) {
            request = new ServiceRequest(processName, params[0], params[1], params[2], params[3], plain);
        } else {
            request = new ServiceRequest(processName, params[0], params[1], null, params[2], plain);
        }

        Element response = ServiceRequester.sendRequest(request);

        if (response != null) {
            // Handle response
            ProcessDataHandler.handleResponse(response, request);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Void result) {
        // Any exception from hiding the progress display is ignored, so that onResult still runs.
        try {
            hideProgress();
        } catch (Exception ignored) {

        }

        if (callback != null) {
            try {
                callback.onResult(processName);
            } catch (IllegalStateException e) {
                LogHelper.error("DOWNLOAD TASK", "Exception caught!");
                e.printStackTrace();
            } catch (Exception e) {
                LogHelper.error("DOWNLOAD TASK", "Exception caught!");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // request was cancelled, dismiss the progress display
        super.onCancelled();
        hideProgress();
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
        hideProgress();
    }

    private void hideProgress() {
        if (callback != null) {
            callback.hideProgress();
        }
    }

}
