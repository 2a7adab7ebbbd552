/*
 * Unpacks arguments for an external screen from an Android Bundle: a URL, three int settings and a
 * serializable ExternalConnector, all read through BundleReader so that a null or partial bundle
 * still produces an object. Unlike the other argument classes, this one offers only fromBundle and
 * no toBundle.
 */
package de.norlalin.htd.android.lib.navigation.bundledata;

import android.os.Bundle;

import de.norlalin.htd.android.lib.config.ExternalConnector;

public final class ExternalArguments {
    private final String url;
    /**
     * The int fields are kept as ints with no value checks; an absent key reads as 0.
     */
    private final int startWithFragment;
    private final int hideMainFragment;
    private final int hideHeader;
    private final ExternalConnector externalConnector;

    private ExternalArguments(Builder builder) {
        this.url = builder.url;
        this.startWithFragment = builder.startWithFragment;
        this.hideMainFragment = builder.hideMainFragment;
        this.hideHeader = builder.hideHeader;
        this.externalConnector = builder.externalConnector;
    }

    public int getHideHeader() {
        return hideHeader;
    }

    public int getHideMainFragment() {
        return this.hideMainFragment;
    }

    public int getStartWithFragment() {
        return this.startWithFragment;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Passing a null bundle is allowed: BundleReader then returns null for the connector, 0 for
     * each int and "" for the url.
     */
    public static ExternalArguments fromBundle(Bundle bundle) {
        // The cast assumes the value under "EXTERNAL_CONNECTOR" is an ExternalConnector; an absent
        // key gives null.
        ExternalConnector externalConnector = (ExternalConnector) BundleReader.getSerializable(
                "EXTERNAL_CONNECTOR",
                bundle
        );

        // Uses getStringOrEmpty so that url is "" rather than null when missing, while the
        // connector may still be null.
        return new Builder()
                .setStartWithFragment(BundleReader.getInt("startWithFragment", bundle))
                .setHideMainFragment(BundleReader.getInt("hideMainFragment", bundle))
                .setHideHeader(BundleReader.getInt("hideHeader", bundle))
                .setUrl(BundleReader.getStringOrEmpty("url", bundle))
                .setExternalConnector(externalConnector)
                .build();
    }

    public ExternalConnector getExternalConnector() {
        return externalConnector;
    }

    public static final class Builder {
        private String url;
        private int startWithFragment;
        private int hideMainFragment;
        private int hideHeader;
        private ExternalConnector externalConnector;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHideMainFragment(int hideMainFragment) {
            this.hideMainFragment = hideMainFragment;
            return this;
        }

        public Builder setStartWithFragment(int startWithFragment) {
            this.startWithFragment = startWithFragment;
            return this;
        }

        public Builder setHideHeader(int hideHeader) {
            this.hideHeader = hideHeader;
            return this;
        }

        public Builder setExternalConnector(ExternalConnector externalConnector) {
            this.externalConnector = externalConnector;
            return this;
        }

        public ExternalArguments build() {
            return new ExternalArguments(this);
        }
    }
}
