/*
 * Sends service requests and file uploads to the backend over Apache HttpClient, retrying on
 * failure. sendRequest posts the prepared ServiceRequest body to the data portal URL. It turns
 * header-driven status actions and empty, gateway-error or undecodable responses into XML error
 * documents, decodes base64 or encrypted bodies, and parses the result with XmlResponseParser.
 * uploadFiles posts the request's files plus credential fields as multipart data to the
 * entitlement URL and returns the status code and body. Each attempt uses a fresh client whose
 * connection manager is shut down in finally.
 */
package de.norlalin.htd.android.lib.network;

import android.util.Pair;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;
import de.norlalin.sys4.lib.ByteCodec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

/**
 * Infrastructure class to communicate with the backend.
 */
public class ServiceRequester {

    /**
     * Sends a request to the server and captures the response.
     *
     * A NetworkRequest can be converted into a ServiceRequest.
     *
     * @param request the request to execute over the wire.
     *
     * @return XML response.
     */
    public static Element sendRequest(ServiceRequest request) {
        Element result = null;
        int tries = 0;

        // Fallback document with error 1 and the localized timeout text, used whenever no usable
        // response arrives.
        String timeoutResult = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>"
                + ConnectorRouter.getAppContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";

        // Retry rule: tries counts failed attempts, and a success sets it to 27, above the limit
        // of 3, to leave the loop. A missing entity retries, up to three attempts in all. An
        // IOException retries too, and after the second failure result already holds the timeout
        // document in case the third attempt also fails. Any other exception returns the timeout
        // document at once. Since continue jumps to the while test, finally still shuts each
        // client down.
        do {
            String encoding;
            HttpClient httpClient = null;

            try {
                // Setup client connection with 60 seconds of connection/socket timeout.
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
                HttpConnectionParams.setSoTimeout(httpParams, 60000);

                httpClient = new DefaultHttpClient(httpParams);
                httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
                HttpPost httpPost = new HttpPost(ServerUrls.getDataportalUrl());

                // Set the correct request encoding information in header.
                if (request.getEncodingMode() != ServiceRequest.EncodingMode.PLAIN.ordinal()) {
                    encoding = "ISO-8859-1";
                    httpPost.setHeader("E-CODE", String.valueOf(request.getEncodingMode()));
                } else {
                    encoding = "UTF-8";
                }

                // Add the device id to the request.
                httpPost.setHeader("deviceId", DeviceInfo.getInstance(AppContext.getApplication()).getDeviceId());
                // The body charset must match the encoding mode, because prepareBody's encrypted
                // and base64 output is sent as ISO-8859-1.
                httpPost.setEntity(new StringEntity(request.prepareBody(), encoding));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();

                // A status action header, such as update or logout, replaces the body with a built
                // error document and skips the normal parsing.
                String errorXml = ErrorXmlBuilder.buildErrorXml(response);
                if (StringUtils.isBlank(errorXml)) {
                    if (responseEntity == null) {
                        result = XmlResponseParser.parse(timeoutResult);
                        tries++;
                        continue;
                    }

                    String responseData = EntityUtils.toString(responseEntity);

                    // A body not starting with an XML declaration is base64-decoded via ByteCodec
                    // and read as ISO-8859-1. For an encrypted request, decoded text without a
                    // declaration is decrypted from the original string, since decrypt decodes it
                    // itself. Decoded text that is already XML is used as is and logged. In plain
                    // mode the undecoded body is kept.
                    if (!responseData.startsWith("<?xml")) {
                        byte[] responseDataBytes = ByteCodec.decode(responseData);
                        String newResponseData = new String(responseDataBytes, "ISO-8859-1");
                        if (request.getEncodingMode() == ServiceRequest.EncodingMode.ENCRYPTED.ordinal()) {
                            if (!newResponseData.contains("<?xml")) {
                                // Encrypted response.
                                responseData = CipherManager.getInstance().decrypt(responseData);
                            } else {
                                // Plain text response.
                                responseData = newResponseData;
                                LogHelper.error("plain text!", request.getProcessName());
                            }
                        } else if (request.getEncodingMode() == ServiceRequest.EncodingMode.BASE64.ordinal()) {
                            // Base64 encoded response.
                            responseData = newResponseData;
                        }
                    }

                    LogHelper.info("HttpsConnection", "responseData: " + XmlUtil.prettyPrint(responseData));

                    // An empty body after decoding, including a failed decryption, becomes the
                    // timeout document.
                    if (responseData.length() == 0) {
                        LogHelper.info("HttpsConnection", "no response Data - change to default: " + responseData);
                        responseData = timeoutResult;
                    }

                    // A 502 status overrides whatever body arrived.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_GATEWAY) {
                        result = XmlResponseParser.parse(timeoutResult);
                    } else {
                        result = XmlResponseParser.parse(responseData);
                    }
                } else {
                    result = XmlResponseParser.parse(errorXml);
                }

                // Any value of 3 or more ends the loop; 27 marks a received response.
                tries = 27; // End loop as request call was successful, the response was received.

            } catch (IOException ioEx) {
                LogHelper.error("HttpsConnection", ioEx.toString());
                ioEx.printStackTrace();

                tries++;
                if (tries < 2) {
                    continue;
                }

                result = XmlResponseParser.parse(timeoutResult);

            } catch (Exception ex) {
                for (int i = 0; i < ex.getStackTrace().length; i++) {
                    LogHelper.error("#", ex.getStackTrace()[i].toString());
                }
                LogHelper.error("", "Nay, did not work");
                return XmlResponseParser.parse(timeoutResult);
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        } while (tries < 3);

        return result;
    }

    /**
     * Posts every file of the request as a multipart part named after the file, then the request's
     * PIN as scode with type 1024, a fixed ticket type and the VerbundHolder id. Returns the HTTP
     * status and body, or (300, "Timeout") after the retries run out. Any non-IO exception returns
     * (404, "Not found"), which includes a null file list or a list that is not an ArrayList.
     */
    public static Pair<Integer, String> uploadFiles(final ServiceRequest request) {
        ConnectorRouter.getAppContext().getString(R.string.msg_Timeout);
        int tries = 0;
        Pair<Integer, String> pair = null;

        do {
            HttpClient httpClient = null;
            try {
                // Setup client connection with 30 seconds of connection and 45 seconds of socket timeout.
                HttpParams httpParams = new BasicHttpParams();
                // Shorter connect timeout and shorter read timeout than the 60 seconds each that
                // sendRequest uses.
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 45000);

                httpClient = new DefaultHttpClient(httpParams);
                httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
                HttpPost httpPost = new HttpPost(ServerUrls.getEntitlementUrl());

                ArrayList<File> files = (ArrayList<File>) request.getFiles();

                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                for(File file : files) {
                    entity.addPart(file.getName(), new FileBody(file));
                }

                entity.addPart("scode", new StringBody(request.getPin()));
                entity.addPart("scodeType", new StringBody("1024"));
                entity.addPart("ticketType", new StringBody("YoungTicketPLUS"));
                entity.addPart("kvp", new StringBody(String.valueOf(VerbundHolder.getVerbundId())));

                httpPost.setEntity(entity);
                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity resEntity = response.getEntity();

                // A null entity counts as a failed attempt and retries, up to three attempts in
                // all; an IOException follows the same counting as in sendRequest.
                if (resEntity != null) {
                    String responseData = EntityUtils.toString(resEntity);
                    LogHelper.info("HttpsConnection", "responseData: " + responseData);

                    pair = new Pair<Integer, String>(response.getStatusLine().getStatusCode(), responseData);
                    tries = 27;
                } else {
                    pair = new Pair<>(300, "Timeout");
                    tries++;
                }

            } catch (IOException ioEx) {
                LogHelper.error("HttpsConnection", ioEx.toString());
                ioEx.printStackTrace();

                tries++;
                if (tries < 2) {
                    continue;
                }
                pair = new Pair<>(300, "Timeout");

            } catch (Exception ex) {
                for (int i = 0; i < ex.getStackTrace().length; i++) {
                    LogHelper.error("#", ex.getStackTrace()[i].toString());
                }
                LogHelper.error("", "Nay, did not work");
                return new Pair<>(404, "Not found");
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }

        } while (tries < 3);

        return pair;
    }

}
