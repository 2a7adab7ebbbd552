package de.norlalin.htd.android.lib.ui.listener;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer listener for callers that only react to the drawer sliding.
 */
public abstract class DrawerSlideListener implements DrawerLayout.DrawerListener {

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
