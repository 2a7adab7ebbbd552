/*
 * Holds a dialog's texts, resource ids, listener and cancel flag as final fields copied from a
 * mutable DialogModelBuilder. The builder is filled through chained setters, and build passes it
 * to the constructor, which reads each value through the builder's static accessors. Subclasses
 * such as DateDialogModel extend both classes and override build to return their own model. Unset
 * values keep Java defaults (resource ids 0, null text and listener, cancelable false), except the
 * two button labels, which the builder constructor presets.
 */
package de.norlalin.htd.android.lib.dialog.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

public class DialogModel {

    /**
     * Title text and title resource id are both kept; this class does not choose between them.
     */
    public final CharSequence title;

    @StringRes
    public final int titleRes;

    public final CharSequence message;

    @StringRes
    public final int messageRes;
    public final int iconRes;

    @StringRes
    public final int positiveRes;

    @StringRes
    public final int negativeRes;

    /**
     * Null unless setListener was called.
     */
    public final DefaultDialogListener listener;
    public final boolean cancelable;

    public DefaultDialogListener getListener() {
        return listener;
    }

    public int getIconRes() {
        return iconRes;
    }

    public CharSequence getMessage() {
        return message;
    }

    public int getMessageRes() {
        return messageRes;
    }

    @StringRes
    public int getNegativeRes() {
        return negativeRes;
    }

    @StringRes
    public int getPositiveRes() {
        return positiveRes;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * DateDialogModel reaches this through super(builder). Each value is read once, so reassigning
     * builder fields afterwards does not change this model.
     */
    public DialogModel(DialogModelBuilder builder) {
        this.title = DialogModelBuilder.getTitle(builder);
        this.titleRes = DialogModelBuilder.getTitleRes(builder);
        this.message = DialogModelBuilder.getMessage(builder);
        this.messageRes = DialogModelBuilder.getMessageRes(builder);
        this.iconRes = DialogModelBuilder.getIconRes(builder);
        this.positiveRes = DialogModelBuilder.getPositiveRes(builder);
        this.negativeRes = DialogModelBuilder.getNegativeRes(builder);
        this.listener = DialogModelBuilder.getListener(builder);
        this.cancelable = DialogModelBuilder.isCancelable(builder);
    }

    public static class DialogModelBuilder {

        public CharSequence title;

        @StringRes
        public int titleRes;

        public CharSequence message;
        @StringRes
        public int messageRes;

        @DrawableRes
        public int iconRes;

        @StringRes
        public int positiveRes;

        @StringRes
        public int negativeRes;

        public DefaultDialogListener listener;
        public boolean cancelable;

        /**
         * Presets the platform OK and Cancel strings, so a model built without setPositiveRes or
         * setNegativeRes still carries button labels.
         */
        public DialogModelBuilder() {
            positiveRes = android.R.string.ok;
            negativeRes = android.R.string.cancel;
        }

        /**
         * Static accessors the model constructors use to read builder state.
         */
        public static CharSequence getTitle(DialogModelBuilder builder) {
            return builder.title;
        }

        public static int getTitleRes(DialogModelBuilder builder) {
            return builder.titleRes;
        }

        public static CharSequence getMessage(DialogModelBuilder builder) {
            return builder.message;
        }

        public static int getMessageRes(DialogModelBuilder builder) {
            return builder.messageRes;
        }

        public static int getIconRes(DialogModelBuilder builder) {
            return builder.iconRes;
        }

        public static int getPositiveRes(DialogModelBuilder builder) {
            return builder.positiveRes;
        }

        public static int getNegativeRes(DialogModelBuilder builder) {
            return builder.negativeRes;
        }

        public static DefaultDialogListener getListener(DialogModelBuilder builder) {
            return builder.listener;
        }

        public static boolean isCancelable(DialogModelBuilder builder) {
            return builder.cancelable;
        }

        /**
         * Every setter returns the base builder type, so after any of them the static type of
         * build is DialogModel. That is why callers with subclass builders cast the result.
         */
        public DialogModelBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogModelBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogModelBuilder setNegativeRes(@StringRes int negativeRes) {
            this.negativeRes = negativeRes;
            return this;
        }

        public DialogModelBuilder setPositiveRes(@StringRes int positiveRes) {
            this.positiveRes = positiveRes;
            return this;
        }

        public DialogModelBuilder setTitleRes(@StringRes int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public DialogModelBuilder setIconRes(@DrawableRes int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public DialogModelBuilder setMessageRes(@StringRes int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public DialogModelBuilder setListener(DefaultDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public DialogModelBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Creates a new model on each call, so one builder can produce several models.
         */
        public DialogModel build() {
            return new DialogModel(this);
        }
    }
}
