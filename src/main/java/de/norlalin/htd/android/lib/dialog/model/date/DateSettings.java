/*
 * Holds the options for a date picker: a selected date, optional minimum and maximum dates, the
 * order of the picker fields, and whether the day field and future dates are allowed.
 * DateSettingsBuilder collects these through chained setters, and build copies the builder's
 * references into final fields.
 */
package de.norlalin.htd.android.lib.dialog.model.date;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DateSettings {

    /**
     * The fields are final, but the Calendar objects and the list are shared with the builder and
     * with whoever created them, so mutating one later also changes these settings.
     */
    public final Calendar selectedDate;
    public final Calendar minDate;
    public final Calendar maxDate;

    public final List<Integer> fieldOrder;
    public final boolean isDayVisible;
    public final boolean isFutureAllowed;

    public List<Integer> getFieldOrder() {
        return fieldOrder;
    }

    public Calendar getMinDate() {
        return minDate;
    }

    public Calendar getMaxDate() {
        return maxDate;
    }

    public Calendar getSelectedDate() {
        return selectedDate;
    }

    public boolean isFutureAllowed() {
        return isFutureAllowed;
    }

    public boolean isDayVisible() {
        return isDayVisible;
    }

    /**
     * Copies the builder's references once, so later setter calls on the builder do not affect
     * this object.
     */
    public DateSettings(DateSettingsBuilder builder) {
        this.selectedDate = DateSettingsBuilder.getSelectedDate(builder);
        this.minDate = DateSettingsBuilder.getMinDate(builder);
        this.maxDate = DateSettingsBuilder.getMaxDate(builder);
        this.fieldOrder = DateSettingsBuilder.getFieldOrder(builder);
        this.isDayVisible = DateSettingsBuilder.isDayVisible(builder);
        this.isFutureAllowed = DateSettingsBuilder.isFutureAllowed(builder);
    }

    public static final class DateSettingsBuilder {
        public Calendar selectedDate;
        public Calendar minDate;
        public Calendar maxDate;

        /**
         * Arrays.asList gives a fixed-size list, so add or remove on this field order throws
         * UnsupportedOperationException. It applies unless setFieldOrder replaces it.
         */
        public List<Integer> fieldOrder = Arrays.asList(0, 1, 2);

        /**
         * Both flags start false and all three dates start null, so a bare build has no selected,
         * minimum or maximum date.
         */
        public boolean isDayVisible = false;
        public boolean isFutureAllowed = false;

        public static Calendar getSelectedDate(DateSettingsBuilder builder) {
            return builder.selectedDate;
        }

        public static Calendar getMinDate(DateSettingsBuilder builder) {
            return builder.minDate;
        }

        public static Calendar getMaxDate(DateSettingsBuilder builder) {
            return builder.maxDate;
        }

        public static List getFieldOrder(DateSettingsBuilder builder) {
            return builder.fieldOrder;
        }

        public static boolean isDayVisible(DateSettingsBuilder builder) {
            return builder.isDayVisible;
        }

        public static boolean isFutureAllowed(DateSettingsBuilder builder) {
            return builder.isFutureAllowed;
        }

        public DateSettingsBuilder setMinDate(Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        public DateSettingsBuilder setMaxDate(Calendar maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public DateSettingsBuilder setSelectedDate(Calendar selectedDate) {
            this.selectedDate = selectedDate;
            return this;
        }

        public DateSettingsBuilder setFieldOrder(List<Integer> fieldOrder) {
            this.fieldOrder = fieldOrder;
            return this;
        }

        public DateSettingsBuilder setDayVisible(boolean dayVisible) {
            this.isDayVisible = dayVisible;
            return this;
        }

        public DateSettingsBuilder setFutureAllowed(boolean futureAllowed) {
            this.isFutureAllowed = futureAllowed;
            return this;
        }

        /**
         * Each call creates a fresh DateSettings that shares the builder's current references.
         */
        public DateSettings build() {
            return new DateSettings(this);
        }
    }

}
