/*
 * Carries the registration screen's single start-point argument through an Android Bundle, with a
 * builder to create it and fromBundle and toBundle converting under the key "startPoint".
 */
package de.norlalin.htd.android.lib.navigation.bundle.registration;

import android.os.Bundle;

public final class RegistrationArguments {
    private final String startPoint;

    private RegistrationArguments(Builder builder) {
        this.startPoint = builder.startPoint;
    }

    public String getStartPoint() {
        return this.startPoint;
    }

    public static RegistrationArguments fromBundle(Bundle bundle) {
        if (null != bundle) {
            String startPoint = bundle.getString("startPoint");

            return new Builder()
                    .setStartPoint(startPoint)
                    .build();
        } else {
            // Unlike the login arguments, a null bundle yields no object at all, so callers must
            // check for null.
            return null;
        }
    }

    public static Bundle toBundle(RegistrationArguments registrationArguments) {
        Bundle bundle = new Bundle();
        // A null start point is written as an explicit null mapping and reads back as null.
        bundle.putString("startPoint", registrationArguments.getStartPoint());
        return bundle;
    }

    public static final class Builder {
        private String startPoint;

        public Builder setStartPoint(String startPoint) {
            this.startPoint = startPoint;
            return this;
        }

        public Builder setStartPointFromClass(Class clazz) {
            this.startPoint = clazz.getName();
            return this;
        }

        public RegistrationArguments build() {
            return new RegistrationArguments(this);
        }
    }
}
