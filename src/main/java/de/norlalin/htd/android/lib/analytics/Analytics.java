/*
 * Joins event and error tracking with navigation callbacks into one contract, and gives every
 * implementation a shared log tag.
 */
package de.norlalin.htd.android.lib.analytics;

import de.norlalin.htd.android.lib.analytics.navigation.NavigationListener;

public interface Analytics extends Tracker, NavigationListener {

    String tag = createTag();

    static String createTag() {
        return "a";
    }
}
