/*
 * Carries the login screen's arguments through an Android Bundle: the builder fills an immutable
 * LoginArguments, toBundle writes it out under fixed keys, and fromBundle rebuilds it from those
 * same keys. Both directions must agree on the keys "msg", "tel", "navTo", "startPoint", "ccd" and
 * "needShowRegButton", because the only link between writer and reader is these string names. The
 * navigation model travels as a Serializable, so LoginNavModel must stay serializable for the
 * round trip to work.
 */
package de.norlalin.htd.android.lib.navigation.bundle.login;

import android.os.Bundle;

import de.norlalin.htd.android.lib.navigation.model.LoginNavModel;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class LoginArguments {
    private final String message;
    private final String navTo;
    private final String tel;
    private final String startPoint;
    private final boolean needShowRegButton;
    private final LoginNavModel navigationModel;

    private LoginArguments(Builder builder) {
        this.message = builder.message;
        this.navTo = builder.navTo;
        this.tel = builder.tel;
        this.startPoint = builder.startPoint;
        this.navigationModel = builder.navigationModel;
        this.needShowRegButton = builder.needShowRegButton;
    }

    public String getMessage() {
        return this.message;
    }

    public String getTel() {
        return this.tel;
    }

    public String getNavTo() {
        return this.navTo;
    }

    public String getStartPoint() {
        return this.startPoint;
    }

    public boolean getNeedShowRegButton() {
        return this.needShowRegButton;
    }

    public LoginNavModel getNavigationModel() {
        return this.navigationModel;
    }

    /**
     * A null bundle does not fail: it yields arguments that go to "home", keep the builder default
     * of true for the registration button, and leave every other field null.
     */
    public static LoginArguments fromBundle(Bundle bundle) {
        if (bundle == null) {
            return new Builder().setNavTo("home").build();
        }

        // The cast assumes whatever is stored under "ccd" is a LoginNavModel; a missing key gives
        // null, which the builder accepts as is.
        LoginNavModel controllerCommandDefinition = (LoginNavModel) bundle.getSerializable("ccd");

        // Missing keys fall back differently: tel becomes "" through the default overload,
        // message, navTo and startPoint become null, and needShowRegButton becomes false, not the
        // builder's true.
        return new Builder()
                .setNavigationModel(controllerCommandDefinition)
                .setMessage(bundle.getString("msg"))
                .setTel(bundle.getString("tel", ""))
                .setNavTo(bundle.getString("navTo"))
                .setStartPoint(bundle.getString("startPoint"))
                .setNeedShowRegButton(bundle.getBoolean("needShowRegButton"))
                .build();
    }

    public static Bundle toBundle(LoginArguments loginArguments) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", loginArguments.getMessage());

        String tel = loginArguments.getTel();

        // Blank phone numbers are left out, so reading this bundle back gives "" for tel; for
        // example "  " is written as nothing and returns as "".
        if (!StringUtils.isBlank(tel)) {
            bundle.putString("tel", tel);
        }

        String navTo = loginArguments.getNavTo();

        // A blank navTo is likewise omitted, so fromBundle reads it back as null rather than as
        // the blank string.
        if (!StringUtils.isBlank(navTo)) {
            bundle.putString("navTo", navTo);
        }

        bundle.putString("startPoint", loginArguments.getStartPoint());
        bundle.putSerializable("ccd", loginArguments.getNavigationModel());
        // The boolean is boxed and stored as a Serializable, and fromBundle still reads it with
        // getBoolean under the same key.
        bundle.putSerializable("needShowRegButton", loginArguments.getNeedShowRegButton());

        return bundle;
    }

    public static final class Builder {
        private String message;
        private String navTo;
        private String tel;
        private String startPoint;
        private LoginNavModel navigationModel;
        /**
         * Defaults to true, so callers that never call setNeedShowRegButton get the button shown.
         */
        private boolean needShowRegButton = true;

        public Builder() {
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTel(String tel) {
            this.tel = tel;
            return this;
        }

        public Builder setNavTo(String navTo) {
            this.navTo = navTo;
            return this;
        }

        public Builder setStartPoint(String startPoint) {
            this.startPoint = startPoint;
            return this;
        }

        /**
         * Stores the fully qualified class name, for example "com.example.MainActivity", as the
         * start point string.
         */
        public Builder setStartPointFromClass(Class clazz) {
            this.startPoint = clazz.getName();
            return this;
        }

        public Builder setNavigationModel(LoginNavModel navigationModel) {
            this.navigationModel = navigationModel;
            return this;
        }

        public Builder setNeedShowRegButton(boolean needShowRegButton) {
            this.needShowRegButton = needShowRegButton;
            return this;
        }

        public LoginArguments build() {
            return new LoginArguments(this);
        }
    }
}
