/*
 * Holds options for switching between two fragments: whether to clear the back stack, a nullable
 * flag and an int target, all set through a builder. Only clearBackstack is written to and read
 * from a Bundle, so flag reads back as null and target as 0 after a round trip.
 */
package de.norlalin.htd.android.lib.navigation.bundle.switch2fragments;

import android.os.Bundle;

public class Switch2FragmentsArguments {
    private final Boolean flag;
    private final boolean clearBackstack;
    private final int target;

    private Switch2FragmentsArguments(Builder builder) {
        this.clearBackstack = builder.clearBackstack;
        this.flag = builder.flag;
        this.target = builder.target;
    }

    public Boolean getFlag() {
        return this.flag;
    }

    public boolean getClearBackstack() {
        return this.clearBackstack;
    }

    public int getTarget() {
        return this.target;
    }

    /**
     * A null bundle returns null; a bundle without the key gives clearBackstack false because
     * getBoolean defaults to false.
     */
    public static Switch2FragmentsArguments fromBundle(Bundle bundle) {
        if (null != bundle) {
            boolean clearBackstack = bundle.getBoolean("clearBackstack");
            return new Builder()
                    .setClearBackstack(clearBackstack)
                    .build();
        } else {
            return null;
        }
    }

    public static Bundle toBundle(Switch2FragmentsArguments switch2FragmentsArguments) {
        Bundle bundle = new Bundle();
        // The key here must match the one read in fromBundle, since it is the only value carried.
        bundle.putBoolean("clearBackstack", switch2FragmentsArguments.getClearBackstack());
        return bundle;
    }

    public static final class Builder {
        private boolean clearBackstack;
        private Boolean flag;
        private int target;

        public Builder setClearBackstack(boolean clearBackstack) {
            this.clearBackstack = clearBackstack;
            return this;
        }

        public Builder setFlag(Boolean flag) {
            this.flag = flag;
            return this;
        }

        public Builder setTarget(int target) {
            this.target = target;
            return this;
        }

        public Switch2FragmentsArguments build() {
            return new Switch2FragmentsArguments(this);
        }
    }
}
