/*
 * Carries ticket-screen arguments through an Android Bundle, reading them with BundleReader so
 * that absent keys stay null instead of turning into primitive defaults. builderFromBundle returns
 * a prefilled Builder that callers can adjust before build, and fromBundle is that path with no
 * changes. mergeToBundle copies an existing bundle and then overlays only the fields that are set,
 * so unset fields never overwrite values already in it; toBundle is the same merge starting from
 * an empty bundle.
 */
package de.norlalin.htd.android.lib.navigation.bundle.ticket;

import android.os.Bundle;

import de.norlalin.htd.android.lib.navigation.bundledata.BundleReader;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class TicketArguments {
    private String currTicket;
    private int[] screen2Items;
    private int[] nextParams;
    private Boolean abo;
    private Boolean needVfd;
    private Long validFromDate;

    private TicketArguments(Builder builder) {
        this.currTicket = builder.currTicket;
        this.nextParams = builder.nextParams;
        this.screen2Items = builder.screen2Items;
        this.abo = builder.abo;
        this.needVfd = builder.needVfd;
        this.validFromDate = builder.validFromDate;
    }

    public String getCurrTicket() {
        return this.currTicket;
    }

    public int[] getScreen2Items() {
        return this.screen2Items;
    }

    public int[] getNextParams() {
        // Every call writes a debug log line with the array contents, so internal code that only
        // needs the value reads the field directly.
        LogHelper.debug("ObjTicketArguments", "getNextParams: " + formatIntArray(nextParams));
        return this.nextParams;
    }

    public Boolean getAbo() {
        return this.abo;
    }

    public Boolean getNeedVfd() {
        // Collapses a missing value to false, so callers cannot tell "not set" from "false"
        // through this getter.
        return null != needVfd && needVfd;
    }

    public Long getValidFromDate() {
        return this.validFromDate;
    }

    public static TicketArguments fromBundle(Bundle bundle) {
        return builderFromBundle(bundle).build();
    }

    /**
     * A null bundle gives an empty Builder whose fields are all null, and build then yields
     * arguments with nothing set.
     */
    public static Builder builderFromBundle(Bundle bundle) {
        if (null == bundle) {
            return new Builder();
        }
        String currTicket = BundleReader.getString("currTicket", bundle, null);
        int[] nextParams = BundleReader.getIntArray("nextParams", bundle);
        int[] screen2Items = BundleReader.getIntArray("screen2Items", bundle);
        Boolean abo = BundleReader.getBooleanOrNull("abo", bundle);
        Boolean needVfd = BundleReader.getBooleanOrNull("needVfd", bundle);
        // Returns null when the key is absent, which keeps "no date" apart from a stored 0.
        Long validFromDate = BundleReader.getLong("validFromDate", bundle);
        return new Builder()
                .setCurrTicket(currTicket)
                .setNextParams(nextParams)
                .setScreen2Items(screen2Items)
                .setAbo(abo)
                .setNeedVfd(needVfd)
                .setValidFromDate(validFromDate);
    }

    /**
     * Prints each element followed by ", ", so {1, 2} becomes "[1, 2, ]" and null becomes "null".
     */
    private static String formatIntArray(int[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder stringBuilder = new StringBuilder("[");
        for (int i : array) {
            stringBuilder.append(i);
            stringBuilder.append(", ");
        }
        return stringBuilder.append("]").toString();
    }

    public static Bundle toBundle(TicketArguments ticketArguments) {

        return TicketArguments.mergeToBundle(ticketArguments, null);
    }

    public static Bundle mergeToBundle(TicketArguments ticketArguments, Bundle existingBundle) {
        // A new bundle is built so the caller's existingBundle is left unchanged.
        Bundle bundle = new Bundle();

        if (null != existingBundle) {
            // Copies existing entries first so that the set fields below take precedence over
            // them.
            bundle.putAll(existingBundle);
        }

        String currTicket = ticketArguments.getCurrTicket();
        // Blank ticket names are skipped, so any value for that key in the copied bundle survives.
        if (!StringUtils.isBlank(currTicket)) {
            bundle.putString("currTicket", currTicket);
        }
        // Reads the field directly, which avoids the debug logging in getNextParams.
        int[] nextParams = ticketArguments.nextParams;
        if (null != nextParams) {
            bundle.putIntArray("nextParams", nextParams);
        }
        int[] screen2Items = ticketArguments.getScreen2Items();
        if (null != screen2Items) {
            bundle.putIntArray("screen2Items", screen2Items);
        }
        Boolean abo = ticketArguments.getAbo();
        if (null != abo) {
            bundle.putBoolean("abo", abo);
        }
        // Reads the field rather than getNeedVfd so that null is preserved and the key is skipped,
        // instead of writing false.
        Boolean needVFD = ticketArguments.needVfd;
        if (null != needVFD) {
            bundle.putBoolean("needVfd", needVFD);
        }
        Long validFromDate = ticketArguments.getValidFromDate();
        if (null != validFromDate) {
            bundle.putLong("validFromDate", validFromDate);
        }

        return bundle;
    }

    public static final class Builder {
        private String currTicket;
        private int[] screen2Items;
        private int[] nextParams;
        private Boolean needVfd;
        private Boolean abo;
        private Long validFromDate;

        public Builder() {
        }

        public Builder setCurrTicket(String currTicket) {
            this.currTicket = currTicket;
            return this;
        }

        public Builder setScreen2Items(int[] screen2Items) {
            this.screen2Items = screen2Items;
            return this;
        }

        public Builder setNextParams(int[] nextParams) {
            this.nextParams = nextParams;
            return this;
        }

        public Builder setNeedVfd(Boolean needVfd) {
            this.needVfd = needVfd;
            return this;
        }

        public Builder setAbo(Boolean abo) {
            this.abo = abo;
            return this;
        }

        public Builder setValidFromDate(Long validFromDate) {
            this.validFromDate = validFromDate;
            return this;
        }

        public TicketArguments build() {
            return new TicketArguments(this);
        }
    }
}
