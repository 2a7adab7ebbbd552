/*
 * Callback for moving to a destination given by its resource id, or back.
 */
package de.norlalin.htd.android.lib.ui.view.navigation;

import androidx.annotation.IdRes;

public interface NavigationCallback {
    void navigateTo(@IdRes int id);
    void onNavigateBack();
}
