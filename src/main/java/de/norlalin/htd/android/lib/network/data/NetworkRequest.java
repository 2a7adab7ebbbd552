/*
 * Holds the settings of one network request as an immutable value, filled from a
 * NetworkRequestBuilder when build() runs. The builder starts from fixed defaults. Its setters and
 * the three flag methods change the builder and return it, so calls can be chained before build().
 * The request's constructor reads every builder field once through the builder's static accessors.
 * Changing the builder after build() therefore leaves a request that was already built unchanged.
 * The getters return the final fields as stored.
 */
package de.norlalin.htd.android.lib.network.data;

import de.norlalin.htd.android.lib.network.DownloadCallback;

public final class NetworkRequest {

    public final DownloadCallback session;
    public final String processName;
    public final String payload;
    public final String method;
    public final String clientId;
    public final String target;
    public final boolean authenticated;
    public final boolean cacheable;
    public final boolean silent;

    /**
     * Copies each value as it is: null strings and a null session pass through, and nothing is
     * checked.
     */
    public NetworkRequest(NetworkRequestBuilder builder) {
        this.session = NetworkRequestBuilder.getSession(builder);
        this.processName = NetworkRequestBuilder.getProcessName(builder);
        this.payload = NetworkRequestBuilder.getPayload(builder);
        this.method = NetworkRequestBuilder.getMethod(builder);
        this.clientId = NetworkRequestBuilder.getClientId(builder);
        this.target = NetworkRequestBuilder.getTarget(builder);
        this.authenticated = NetworkRequestBuilder.isAuthenticated(builder);
        this.cacheable = NetworkRequestBuilder.isCacheable(builder);
        this.silent = NetworkRequestBuilder.isSilent(builder);
    }

    public String getTarget() {
        return target;
    }

    public String getPayload() {
        return payload;
    }

    public DownloadCallback getSession() {
        return session;
    }

    public String getClientId() {
        return clientId;
    }

    public String getProcessName() {
        return processName;
    }

    public String getMethod() {
        return method;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * The builder is mutable and its fields are public, so callers can also assign fields directly
     * instead of calling the chained setters.
     */
    public static final class NetworkRequestBuilder {

        public DownloadCallback session;
        public String processName;
        public String payload;
        public String method;
        public String clientId;
        public String target;
        public boolean authenticated;
        public boolean cacheable;
        public boolean silent;

        /**
         * A builder that is built with no further calls gives a request with authenticated true,
         * cacheable and silent false, and every other field null.
         */
        public NetworkRequestBuilder() {
            this.session = null;
            this.processName = null;
            this.payload = null;
            this.method = null;
            this.clientId = null;
            this.target = null;
            this.authenticated = true;
            this.cacheable = false;
            this.silent = false;
        }

        /**
         * These static accessors take the builder as an argument and exist for NetworkRequest's
         * constructor, which reads each field through them.
         */
        public static DownloadCallback getSession(NetworkRequestBuilder builder) {
            return builder.session;
        }

        public static String getProcessName(NetworkRequestBuilder builder) {
            return builder.processName;
        }

        public static String getPayload(NetworkRequestBuilder builder) {
            return builder.payload;
        }

        public static String getMethod(NetworkRequestBuilder builder) {
            return builder.method;
        }

        public static String getClientId(NetworkRequestBuilder builder) {
            return builder.clientId;
        }

        public static String getTarget(NetworkRequestBuilder builder) {
            return builder.target;
        }

        public static boolean isAuthenticated(NetworkRequestBuilder builder) {
            return builder.authenticated;
        }

        public static boolean isCacheable(NetworkRequestBuilder builder) {
            return builder.cacheable;
        }

        public static boolean isSilent(NetworkRequestBuilder builder) {
            return builder.silent;
        }

        /**
         * Each setter overwrites any earlier value and returns this, so the last call in a chain
         * wins; setTarget("a").setTarget("b") leaves "b".
         */
        public NetworkRequestBuilder setSession(DownloadCallback session) {
            this.session = session;
            return this;
        }

        public NetworkRequestBuilder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        public NetworkRequestBuilder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public NetworkRequestBuilder setProcessName(String processName) {
            this.processName = processName;
            return this;
        }

        public NetworkRequestBuilder setMethod(String method) {
           this.method = method;
           return this;
        }

        public NetworkRequestBuilder setTarget(String target) {
           this.target = target;
           return this;
        }

        /**
         * Each flag method only moves its flag away from the default, so calling it twice changes
         * nothing. Restoring a default needs direct field assignment.
         */
        public NetworkRequestBuilder disableAuthentication() {
           this.authenticated = false;
           return this;
        }

        public NetworkRequestBuilder enableCache() {
           this.cacheable = true;
           return this;
        }

        public NetworkRequestBuilder makeSilent() {
           this.silent = true;
           return this;
        }

        /**
         * Every call creates a new request from the builder's current state, so one builder can
         * yield several requests. Each request keeps the values read at its own build.
         */
        public NetworkRequest build() {
            return new NetworkRequest(this);
        }

    }

}
