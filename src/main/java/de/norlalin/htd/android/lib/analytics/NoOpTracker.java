/*
 * Accepts both tracker and navigation calls and forwards each public method to a private hook
 * whose body is empty, so nothing is recorded or sent. Single-argument overloads pass null
 * parameters on to the two-argument ones.
 */
package de.norlalin.htd.android.lib.analytics;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.navigation.NavigationListener;
import de.norlalin.htd.android.lib.analytics.params.NavigationParams;

public class NoOpTracker implements Tracker, NavigationListener {

    @Override
    public void init(Context context) {
        // The object returned by createSession is not kept.
        createSession(context);
        initSdk(context);
    }

    private void initSdk(Context context) {
    }

    private Object createSession(Context context) {
        return null;
    }

    @Override
    public void logEvent(String event) {
        logEvent(event, null);
    }

    @Override
    public void logEvent(String event, @Nullable NavigationParams parameters) {
        recordEvent(event, parameters);
    }

    @Override
    public void onError(String message) {
        onError(message, null);
    }

    @Override
    public void onError(String message, @Nullable NavigationParams parameters) {
        recordError(message, parameters);
    }

    @Override
    public void pop(Activity activity) {
        // A pop has no screen name, so null is passed where push passes the name.
        trackNavigation(activity, null);
    }

    @Override
    public void push(Activity activity, String screenName) {
        trackNavigation(activity, screenName);
    }

    /**
     * No state is held, so there is nothing to clear.
     */
    @Override
    public void clear() {
    }

    private void trackNavigation(Activity activity, String name) {
    }

    private void recordEvent(String event, @Nullable NavigationParams parameters) {
    }

    private void recordError(String message, @Nullable NavigationParams parameters) {
    }
}
