/*
 * Routes every analytics call to a fixed set of receivers through one process-wide instance.
 * Tracker calls (init, events, errors) go to a logging tracker and a no-op tracker, and navigation
 * calls go to a navigation stack and the same no-op tracker. Before an event or error is passed
 * on, the current navigation path from the stack is added to its parameters, so each tracker sees
 * it. initialize must run before getInstance returns anything but null.
 */
package de.norlalin.htd.android.lib.analytics;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import de.norlalin.htd.android.lib.analytics.navigation.NavigationListener;
import de.norlalin.htd.android.lib.analytics.navigation.NavigationStack;
import de.norlalin.htd.android.lib.analytics.params.NavigationParams;

public class AnalyticsManager implements Analytics {

    /**
     * Stays null until initialize runs, so callers of getInstance before that get null.
     */
    private static Analytics instance;

    private List<Tracker> trackers;

    private NoOpTracker noOpTracker = new NoOpTracker();

    /**
     * The no-op tracker here is the same object as in trackers, so it receives both tracker and
     * navigation calls. NavigationStack is found again by type in attachNavigationStack.
     */
    private final List<NavigationListener> navigationListeners = Arrays.asList(new NavigationStack(), noOpTracker);

    private AnalyticsManager() {
        // Trackers are called in list order: the logger first, then the no-op tracker.
        trackers = Arrays.asList(new LoggerTracker(), noOpTracker);
    }

    public static Analytics getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        for (Tracker tracker : trackers) {
            tracker.init(context);
        }
    }

    /**
     * Only a call that finds instance still null builds and initializes the manager. Later calls
     * do nothing, so the first context passed is the one the trackers keep.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                instance = new AnalyticsManager();
                instance.init(context);
            }
        }
    }

    @Override
    public void onError(String message) {
        onError(message, null);
    }

    @Override
    public void onError(String message, @Nullable NavigationParams parameters) {
        // Runs before the loop so that every tracker gets the same parameters with the
        // navigation_stack entry already added.
        attachNavigationStack(parameters);
        for (Tracker tracker : trackers) {
            tracker.onError(message, parameters);
        }
    }

    @Override
    public void logEvent(String event) {
        logEvent(event, null);
    }

    @Override
    public void push(Activity activity, String screenName) {
        for (NavigationListener navigationListener : navigationListeners) {
            navigationListener.push(activity, screenName);
        }
    }

    @Override
    public void logEvent(String event, @Nullable NavigationParams parameters) {
        attachNavigationStack(parameters);
        for (Tracker tracker : trackers) {
            tracker.logEvent(event, parameters);
        }
    }

    @Override
    public void pop(Activity activity) {
        for (NavigationListener navigationListener : navigationListeners) {
            navigationListener.pop(activity);
        }
    }

    @Override
    public void clear() {
        for (NavigationListener navigationListener : navigationListeners) {
            navigationListener.clear();
        }
    }

    /**
     * Changes the caller's parameters in place, adding the stack's path (for example
     * "/Home/Search/") as an entry. When parameters is null, nothing is attached and the trackers
     * receive null.
     */
    private void attachNavigationStack(@Nullable NavigationParams parameters) {
        for (NavigationListener navigationListener : navigationListeners) {
            if (navigationListener instanceof NavigationStack) {
                if (parameters != null) {
                    parameters.setNavigationStack(navigationListener.toString());
                }
            }
        }
    }

}
