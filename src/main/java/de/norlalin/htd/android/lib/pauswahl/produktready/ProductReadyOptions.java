package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.app.Activity;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.ipsi.AssortmentHelper;

import java.util.Calendar;

/**
 * Immutable-looking options built through ProductReadyOptionsBuilder. A builder can also be
 * applied to an existing instance, and only the fields set on that builder overwrite the instance.
 */
public final class ProductReadyOptions {

    /**
     * Static bridge so the nested builder can reach the private applySettings.
     */
    private static void applyTo(ProductReadyOptions instance, ProductReadyOptionsBuilder otherBuilder) {
        instance.applySettings(otherBuilder);
    }

    private boolean requireTerms;

    /**
     * Checks if the terms check is enabled and no terms have been stored yet.
     * @param context The context.
     * @return true if we need to show the TC.
     */
    public boolean needsTermsAcceptance(Activity context) {
        String agbs = HandyTicketDatabase.getInstance(context).getConfigValue("agbs");
        // With requireTerms false this is always false. With it true, it is true only while the
        // stored "agbs" value is empty.
        return requireTerms && agbs.length() == 0;
    }

    private ProductReadyOptions(ProductReadyOptionsBuilder builder) {
        applySettings(builder);
    }

    public static final class ProductReadyOptionsBuilder {

        private Boolean requireTerms;


        public static Boolean getKeepOpen(ProductReadyOptionsBuilder builder) {
            return builder.keepOpen;
        }


        public static Boolean getAutoSubmit(ProductReadyOptionsBuilder builder) {
            return builder.autoSubmit;
        }

        public static Boolean getRequireTerms(ProductReadyOptionsBuilder builder) {
            return builder.requireTerms;
        }

        Boolean keepOpen;
        Boolean autoSubmit;

        /**
         * Enforce terms check on the fragment.
         * @param enabled Whether the terms check is required.
         */
        public ProductReadyOptionsBuilder setRequireTerms(boolean enabled) {
            this.requireTerms = enabled;
            return this;
        }


        public ProductReadyOptions build() {
            return new ProductReadyOptions(this);
        }

        public void applyTo(ProductReadyOptions instance) {
            ProductReadyOptions.applyTo(instance, this);
        }
    }

    private void applySettings(ProductReadyOptionsBuilder builder) {
        // A builder that never called setRequireTerms leaves the current value: false on a new
        // instance, unchanged on applyTo.
        if (ProductReadyOptionsBuilder.getRequireTerms(builder) != null) {
            this.requireTerms = ProductReadyOptionsBuilder.getRequireTerms(builder);
        }
        // keepOpen and autoSubmit are read but not stored
        if (ProductReadyOptionsBuilder.getKeepOpen(builder) != null) {
            ProductReadyOptionsBuilder.getKeepOpen(builder).booleanValue();
        }
        if (ProductReadyOptionsBuilder.getAutoSubmit(builder) != null) {
            ProductReadyOptionsBuilder.getAutoSubmit(builder).booleanValue();
        }
    }


    public boolean getRequireTerms() {
        return this.requireTerms;
    }

    public boolean isAssortmentEnabled(Activity context) {
        // Depends only on whether the assortment is enabled for this context.
        return AssortmentHelper.isAssortmentEnabled(context);
    }

    /**
     * Format a {@link Calendar} date according to the configured date format setting.
     * @param date The date to be converted.
     * @return The formatted date.
     */
    public String formatDate(Calendar date) {
        // Value 3 gives date and time to the minute, 2 gives time of day only, and any other value
        // gives the date only.
        int dateFormat = AppConfig.getLevelForFilter(ConnectorRouter.getSelection().bits[2]);
        if (dateFormat == 3) {
            return DateUtil.formatDateTimeMinutes(date);
        }
        if (dateFormat == 2) {
            return DateUtil.formatTimeOfDay(date);
        }
        return DateUtil.formatDate(date);
    }
}
