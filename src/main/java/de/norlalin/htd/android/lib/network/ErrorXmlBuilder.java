package de.norlalin.htd.android.lib.network;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppPrefs;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Builds fake XML responses to fulfill the default XML protocol but at the
 * same time be able to send status information (e.g. App update) to the app
 */
public class ErrorXmlBuilder {

    public static String buildErrorXml(HttpResponse response) {
        if (response != null) {
            Header[] headers = response.getHeaders("action");

            if (headers != null && headers.length > 0) {
                String action = headers[0].getValue();
                Context ctx = AppContext.getApplication();

                // App update
                if (action.equals("UPDATE")) {
                    return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"%1$s\"><error>%2$s</error></mserviceResponse>",
                            0, ctx.getString(R.string.msg_update_app));
                }

                // session expired
                if (action.equals("LOGOUT")) {
                    AppPrefs.logout();

                    return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"%1$s\"><error>%2$s</error></mserviceResponse>",
                            10, ctx.getString(R.string.err_session_expired));
                }
            }
        }

        return null;
    }

}
