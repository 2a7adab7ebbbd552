/*
 * Holds the activity, navigation callback, settings callback and navigation type for a navigation
 * setup as an immutable value. Callers fill a Builder through its chained setters and then call
 * build(). The private constructor copies each builder field through the Builder's private static
 * accessors, so later changes to the builder do not affect a config that is already built. Any
 * field never set stays null, or 0 for the navigation type, because build() checks nothing.
 */
package de.norlalin.htd.android.lib.navigation.model;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.util.ActionCallback;

/**
 * Navigation config.
 */
public final class NavigationConfig {

    private final FragmentActivity activity;

    private final NavigationCallback navigationView;

    private final ActionCallback settings;

    /**
     * Plain int with no range check; a builder that never sets it yields 0.
     */
    private final int navigationType;

    /**
     * Instantiates a new Navigation config.
     *
     */
    private NavigationConfig(Builder builder) {
        // Fields are read once here, so the config keeps the references the builder held when
        // build() was called.
        this.activity = Builder.getActivity(builder);
        this.navigationView = Builder.getNavigationView(builder);
        this.settings = Builder.getSettings(builder);
        this.navigationType = Builder.getNavigationType(builder);
    }

    /**
     * Gets navigation view.
     *
     * @return the navigation view
     */
    public NavigationCallback getNavigationView() {
        return navigationView;
    }

    /**
     * Gets settings.
     *
     * @return the settings
     */
    public ActionCallback getSettings() {
        return settings;
    }

    /**
     * Gets navigation type.
     *
     * @return the navigation type
     */
    public int getNavigationType() {
        return navigationType;
    }

    /**
     * Gets activity.
     *
     * @return the activity
     */
    public FragmentActivity getActivity() {
        return activity;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private FragmentActivity activity;
        private NavigationCallback navigationView;
        private ActionCallback settings;
        private int navigationType;

        /**
         * Static accessors let the outer constructor read the private builder fields without
         * exposing public getters on the Builder.
         */
        private static FragmentActivity getActivity(Builder builder) {
            return builder.activity;
        }

        private static NavigationCallback getNavigationView(Builder builder) {
            return builder.navigationView;
        }

        private static ActionCallback getSettings(Builder builder) {
            return builder.settings;
        }

        private static int getNavigationType(Builder builder) {
            return builder.navigationType;
        }

        public Builder setActivity(FragmentActivity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setNavigationView(NavigationCallback navigationView) {
            this.navigationView = navigationView;
            return this;
        }

        public Builder setSettings(ActionCallback settings) {
            this.settings = settings;
            return this;
        }

        public Builder setNavigationType(int navigationType) {
            this.navigationType = navigationType;
            return this;
        }

        /**
         * Each call returns a new config, so one builder can produce several configs in turn.
         */
        public NavigationConfig build() {
            return new NavigationConfig(this);
        }
    }
}
