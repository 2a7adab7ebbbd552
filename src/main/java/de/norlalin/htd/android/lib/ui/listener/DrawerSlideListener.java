package de.norlalin.htd.android.lib.ui.listener;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer listener for hosts that only react to the drawer sliding; the other drawer events are
 * ignored.
 */
public abstract class DrawerSlideListener extends DrawerLayout.SimpleDrawerListener {

    @Override
    public abstract void onDrawerSlide(@NonNull View drawerView, float slideOffset);
}
