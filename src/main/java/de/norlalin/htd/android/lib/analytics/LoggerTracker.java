/*
 * Writes each init, event and error call to the log instead of sending it anywhere. Its
 * single-argument error overload forwards to the two-argument one with null parameters.
 */
package de.norlalin.htd.android.lib.analytics;

import android.content.Context;

import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.params.NavigationParams;
import de.norlalin.htd.android.lib.util.LogHelper;

public class LoggerTracker implements Tracker {

    private static final String TAG = "LoggerTracker";

    @Override
    public void init(Context context) {
        // Uses the shared Analytics.tag, while the other methods log under this class's own TAG.
        LogHelper.info(Analytics.tag, "initLoggerTracker: ");
    }

    @Override
    public void logEvent(String event) {
        LogHelper.debug(TAG, "logEvent() called with: event = [" + event + "]");
    }

    @Override
    public void onError(String message) {
        onError(message, null);
    }

    @Override
    public void logEvent(String event, @Nullable NavigationParams parameters) {
        // String concatenation calls the parameters' toString, so NavigationParams print as "key =
        // value;" lines. Null prints as "null".
        LogHelper.debug(TAG, "logEvent() called with: event = [" + event + "],\n" + "parameters = [" + parameters + "]");
    }

    @Override
    public void onError(String message, @Nullable NavigationParams parameters) {
        // A message that arrives through the one-argument overload is logged with parameters =
        // [null].
        LogHelper.debug(TAG, "onError() called with: message = [" + message + "],\n" + "parameters = [" + parameters + "]");
    }

}
