/*
 * Sends a string as a UTF-8 POST body to a URL and returns the response body as a string. Every
 * failure is logged and collapses to an empty string. Each call builds its own client with
 * 60-second connect and read timeouts and shuts it down afterwards, so no connection state is
 * shared between calls.
 */
package de.norlalin.htd.android.lib.s3d;

import de.norlalin.htd.android.lib.util.LogHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpPoster {
    private static final String TAG = "HttpsConnection";

    public static String postRequest(String url, String data) {

        String responseData;
        String requestData;
        HttpClient httpClient = null;

        try {
            HttpParams httpParams = new BasicHttpParams();
            // Both timeouts are in milliseconds, so 60000 means 60 seconds.
            int timeoutConnection = 60000;
            HttpConnectionParams
                    .setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParams,
                    timeoutSocket);

            httpClient = new DefaultHttpClient(httpParams);
            // Reuses the platform's default user agent string from the http.agent system property.
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));

            HttpPost httpPost = new HttpPost(url);

            requestData = data;

            StringEntity stringEntity = new StringEntity(requestData, HTTP.UTF_8);

            httpPost.setEntity(stringEntity);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity responseEntity = httpResponse.getEntity();

            if (responseEntity != null) {
                // The body is read here, before the finally block shuts the connection manager
                // down, so the returned string is already complete.
                responseData = EntityUtils.toString(responseEntity);
                LogHelper.info(TAG, "responseData: " + responseData);
                return responseData;
            }


        } catch (Exception e) {
            // Any exception, including a timeout or an unknown host, ends up here; the method then
            // falls through and returns "".
            LogHelper.info(TAG, "doRequest: " + e);

        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        // Reached when the response has no entity or an exception was caught, so callers cannot
        // tell an empty body from a failure.
        return "";
    }
}
