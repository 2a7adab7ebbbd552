/*
 * Sends a mode 11 registration request that carries the registration code in the mobile number
 * field, then reports a tariff type, a failure or a message to a TaskCallback. doInBackground
 * computes a Boolean result and may replace the message with the response's own error.
 * onPostExecute dismisses the dialog and picks the callback from the message and the result.
 */
package de.norlalin.htd.android.lib.task;

import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.network.ServiceRequest;
import de.norlalin.htd.android.lib.network.ServiceRequester;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ModeResponse;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;

import org.w3c.dom.Element;

public class RegisterTask extends AsyncTask<String, Void, Boolean> {

    public TaskCallback listener;
    public Dialog progressDialog;
    public String registrationCode;
    public String message;
    public ModeResponse userData;
    public ServiceRequest networkRequest;

    public RegisterTask(TaskCallback listener, String registrationCode,
                        Dialog progressDialog) {
        this.listener = listener;
        this.registrationCode = registrationCode;
        this.progressDialog = progressDialog;
    }

    @Override
    public Boolean doInBackground(String... params) {
        // Starts true; when the handler returns error text, the result stays true, but the
        // non-empty message routes the caller to onMessage.
        Boolean result = true;
        RegistrationData request = new RegistrationData();
        request.mode = 11;
        request.mobileNumber = this.registrationCode;

        networkRequest = new ServiceRequest("web.RegisterProzess", request.toXml(true), null, null, null, true);

        Element response = ServiceRequester.sendRequest(networkRequest);
        ProcessDataHandler.handleResponse(response, networkRequest);

        this.message = ProcessDataHandler.takeErrorText();
        if(TextUtils.isEmpty(this.message)) {
            this.userData = ProcessDataHandler.getModeResponse();
            // Outcomes: an empty response error gives false (onFailure); an error with no tariff
            // type gives false, with that error as the message (onMessage); an error with a tariff
            // type keeps true, so onResult receives the tariff type.
            if(TextUtils.isEmpty(this.userData.getError())) {
                result = false;
            } else if(!TextUtils.isEmpty(this.userData.getError())
                    && TextUtils.isEmpty(this.userData.getTariffType())) {
                result = false;
                this.message = this.userData.getError();
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        LogHelper.info(RegisterTask.class.getName(), "onPostExecute...");
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        if (this.listener != null) {
            if (TextUtils.isEmpty(this.message)) {
                // A true result with an empty message only arises after userData was assigned in
                // doInBackground, so it is set here.
                if (result) {
                    this.listener.onResult(this.userData.getTariffType());
                } else {
                    this.listener.onFailure();
                }
            } else {
                this.listener.onMessage(this.message);
            }
        }
    }

}
