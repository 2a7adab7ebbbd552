/*
 * Requests a web token from the API with a POST and reports the result to an AboResultListener.
 * doInBackground sends a JSON body with the getVerbundId value and the device language, authorizes
 * with the stored PIN as bearer, and maps the reply to onSuccess or onError. Both callbacks run on
 * the background thread, so listeners must switch to the UI thread themselves, as AboWebFragment
 * does.
 */
package de.norlalin.htd.android.lib.abo;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.VerbundHolder;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TokenFetchTask extends AsyncTask<Void, Void, Void> {

    private AboResultListener callback;

    public TokenFetchTask(AboResultListener callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        HttpClient httpclient = null;
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) // in milliseconds
            // which is the timeout for waiting for data.
            int timeoutSocket = 45000;
            // 30 s to connect and 45 s waiting for data; a timeout throws an IOException and ends
            // in onError(null).
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            httpclient = new DefaultHttpClient(httpParameters);
            final String userAgentString = System.getProperty("http.agent");
            // The system http.agent property is reused as the user agent.
            httpclient.getParams().setParameter("http.useragent", userAgentString);

            final HttpPost httppost = new HttpPost(ServerUrls.ApiHostUrls.getAboTokenUrl());
            httppost.setHeader("Authorization", getAuthorizationHeader());
            httppost.setHeader("Content-Type", "application/json");

            JSONObject payload = new JSONObject();
            payload.put("kvpId", VerbundHolder.getVerbundId());
            payload.put("language", Locale.getDefault().getLanguage());

            StringEntity entity = new StringEntity(payload.toString(), "UTF-8");
            httppost.setEntity(entity);

            HttpResponse response = httpclient.execute(httppost);
            final HttpEntity httpEntity = response.getEntity();
            String responseData = null;

            // With no entity in the response, neither callback is called.
            if (httpEntity != null) {
                responseData = EntityUtils.toString(httpEntity, "UTF-8");
                LogHelper.info("GetToken", "responseData received");

                // An empty body or the text null reports No response; a body without the quoted
                // key token is passed on verbatim as the error message.
                if ((responseData.length() == 0) || responseData.equals("null")) {
                    LogHelper.info("GetToken", "no response");
                    callback.onError("No response");
                } else if (!responseData.contains("\"token\"")) {
                    callback.onError(responseData);
                } else {
                    // Only the text "token" must appear somewhere in the body, so parse can still
                    // yield a null token, for which AboWebFragment's onSuccess loads nothing.
                    callback.onSuccess(TokenResponse.parse(responseData));
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Any exception reports null as message; AboWebFragment uses that value as the error
            // dialog title.
            callback.onError(null);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(null);
        } finally {
            if (httpclient != null) {
                // Shutting down the connection manager releases the connection on every path,
                // including after exceptions.
                httpclient.getConnectionManager().shutdown();
            }
        }

        return null;
    }

    private String getAuthorizationHeader() {
        return "Bearer " + CredentialStore.getStoredPin();
    }
}
