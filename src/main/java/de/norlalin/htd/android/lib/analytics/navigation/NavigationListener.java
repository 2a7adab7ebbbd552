/*
 * Callbacks for screen entry, screen exit and reset of the navigation history.
 */
package de.norlalin.htd.android.lib.analytics.navigation;

import android.app.Activity;

public interface NavigationListener {
    void push(Activity activity, String name);

    void pop(Activity activity);

    void clear();
}
