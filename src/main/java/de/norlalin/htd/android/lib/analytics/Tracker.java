/*
 * Contract for an analytics backend. It must be initialized with a context, and it then receives
 * named events and error messages, each with optional navigation parameters.
 */
package de.norlalin.htd.android.lib.analytics;

import android.content.Context;

import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.params.NavigationParams;

public interface Tracker {

    void init(Context context);

    void onError(String message);

    /**
     * Parameters may be null. The implementations shown route the one-argument form here with
     * null.
     */
    void onError(String message, @Nullable NavigationParams parameters);

    void logEvent(String event);

    void logEvent(String event, @Nullable NavigationParams parameters);
}
