/*
 * Sends registration data, prefixed with the device's network info XML, to the
 * "web.RegisterProzess" service in the background and reports the outcome on the UI thread.
 * doInBackground passes the response to ProcessDataHandler, keeps its error text and returns its
 * mode response. onPostExecute closes the progress dialog, then calls onNotice with the error text
 * if there is one, or onResult with the mode response otherwise.
 */
package de.norlalin.htd.android.lib.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.model.NetworkInfo;
import de.norlalin.htd.android.lib.network.ServiceRequest;
import de.norlalin.htd.android.lib.network.ServiceRequester;
import de.norlalin.htd.android.lib.util.ModeResponse;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.xml.XmlObject;

import org.w3c.dom.Element;

public class RegisterResultTask extends AsyncTask<Void, Void, ModeResponse> {

    public ResponseCallback listener;
    public RegistrationData request;
    public Dialog progressDialog;
    public String message;
    public ServiceRequest networkRequest;
    public Context context;

    public RegisterResultTask(Context context, ResponseCallback listener, RegistrationData request, Dialog progressDialog) {
        this.listener = listener;
        this.request = request;
        this.progressDialog = progressDialog;
        this.context = context;
    }

    @Override
    public ModeResponse doInBackground(Void... params) {
        XmlObject networkInfo = new NetworkInfo(this.context.getResources());

        // The request body is the network info XML directly followed by the registration XML.
        networkRequest = new ServiceRequest("web.RegisterProzess",
                networkInfo.toString() + this.request.toXml(true), null, null, null, true);
        Element response = ServiceRequester.sendRequest(networkRequest);
        ProcessDataHandler.handleResponse(response, networkRequest);

        message = ProcessDataHandler.takeErrorText();

        return ProcessDataHandler.getModeResponse();
    }

    @Override
    public void onPostExecute(ModeResponse userData) {

        // The dialog is dismissed only when it is present and still showing.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // With no listener, the outcome is dropped after the dialog closes.
        if (listener != null) {
            if (TextUtils.isEmpty(this.message)) {
                listener.onResult(userData);
            } else {
                listener.onNotice(this.message);
            }
        }
    }
}
