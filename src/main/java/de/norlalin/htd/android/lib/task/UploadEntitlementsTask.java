/*
 * Uploads a list of files to the "entitlements" service in the background, authenticated by the
 * stored PIN and the mobile number saved in preferences, and reports the outcome. doInBackground
 * returns null for HTTP 200 and the response's text otherwise. onPostExecute dismisses the dialog
 * and calls onError in both cases, so listeners receive null on success.
 */
package de.norlalin.htd.android.lib.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import de.norlalin.htd.android.lib.network.ServiceRequest;
import de.norlalin.htd.android.lib.network.ServiceRequester;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.CredentialStore;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;

public class UploadEntitlementsTask extends AsyncTask<Void, Void, String> {

    public ErrorListener listener;
    public Dialog dialog;
    public List<File> files;
    public ServiceRequest networkRequest;

    public UploadEntitlementsTask(Context context, ErrorListener listener, List<File> files, Dialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
        this.files = files;
    }

    @Override
    public String doInBackground(Void... params) {
        String token = CredentialStore.getStoredPin();
        // If no number is stored under "REG_MOB", an empty string is sent.
        String mobileNumber = AppPrefs.getPreferences().getString("REG_MOB", "");

        networkRequest = new ServiceRequest("entitlements", "", null, mobileNumber, token, false);
        networkRequest.setFiles(this.files);

        Pair<Integer, String> response = ServiceRequester.uploadFiles(networkRequest);
        // Any status other than 200, including other 2xx codes, returns the response text as the
        // error.
        if (response.first == HttpURLConnection.HTTP_OK) {
            return null;
        } else {
            return response.second;
        }
    }

    @Override
    public void onPostExecute(String error) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // Without a listener, the result is dropped after the dialog closes.
        if (listener != null) {
            listener.onError(error);
        }
    }
}
