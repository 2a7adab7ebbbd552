/*
 * Extends DialogModel with date-picker settings and a CalendarCallback. The builder stores an
 * integer mode and an optional timestamp, and the constructor passes both to DateSettingsFactory.
 * The factory maps each mode from 0 to 6 to a preset DateSettings; any other mode gives null
 * settings.
 */
package de.norlalin.htd.android.lib.dialog.model.date;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

import java.util.Arrays;
import java.util.Calendar;

public final class DateDialogModel extends DialogModel {

    public DateSettings getDateSettings() {
        return dateSettings;
    }

    public final DateSettings dateSettings;
    public final CalendarCallback dateCallback;

    public CalendarCallback getDateCallback() {
        return dateCallback;
    }

    /**
     * The settings are derived once here; changing mode or dateMillis on the builder later needs a
     * new build.
     */
    public DateDialogModel(DateDialogModelBuilder builder) {
        super(builder);

        int mode = DateDialogModelBuilder.getMode(builder);
        this.dateSettings = DateSettingsFactory.createSettings(mode, DateDialogModelBuilder.getDateMillis(builder));

        this.dateCallback = DateDialogModelBuilder.getDateCallback(builder);
    }

    public static final class DateSettingsFactory {

        /**
         * No preset sets a minimum date, so getMinDate is null in every mode. A dateMillis of 0
         * counts as not given, so the epoch itself cannot be passed in.
         */
        public static DateSettings createSettings(int mode, long dateMillis) {
            switch (mode) {
                // Selects dateMillis if given, otherwise the date 16 years back, and caps the
                // maximum at now; the day stays hidden by the builder default.
                case 0: {
                    DateSettings.DateSettingsBuilder settingsBuilder = new DateSettings.DateSettingsBuilder();
                    if (dateMillis != 0L) {
                        Calendar minDate = Calendar.getInstance();
                        minDate.setTimeInMillis(dateMillis);
                        settingsBuilder.setSelectedDate(minDate);
                    } else {
                        settingsBuilder.setSelectedDate(getDefaultMinDate());
                    }
                    return settingsBuilder.setMaxDate(Calendar.getInstance())
                            .setFieldOrder(Arrays.asList(0, 1, 2))
                            .build();
                }
                // The only preset with a two-entry field order; it selects now and sets no
                // maximum.
                case 1: {
                    return new DateSettings.DateSettingsBuilder()
                            .setSelectedDate(Calendar.getInstance())
                            .setFieldOrder(Arrays.asList(1, 2))
                            .build();
                }
                case 2: {
                    return new DateSettings.DateSettingsBuilder()
                            .setSelectedDate(Calendar.getInstance())
                            .setFieldOrder(Arrays.asList(0, 1, 2))
                            .build();
                }
                // Modes 3 and 4 match: day visible, future allowed, no maximum.
                case 3:
                case 4: {
                    return new DateSettings.DateSettingsBuilder()
                            .setSelectedDate(Calendar.getInstance())
                            .setFieldOrder(Arrays.asList(0, 1, 2))
                            .setDayVisible(true)
                            .setFutureAllowed(true)
                            .build();
                }
                // The maximum is dateMillis if given, otherwise now, while the selection always
                // starts at now. Only mode 6 shows the day; for example, mode 5 with dateMillis 0
                // caps at now with the day hidden.
                case 5:
                case 6: {
                    Calendar maxDate = Calendar.getInstance();
                    if (dateMillis != 0L) {
                        maxDate.setTimeInMillis(dateMillis);
                    }
                    return new DateSettings.DateSettingsBuilder()
                            .setMaxDate(maxDate)
                            .setSelectedDate(Calendar.getInstance())
                            .setFieldOrder(Arrays.asList(0, 1, 2))
                            .setDayVisible(mode == 6)
                            .setFutureAllowed(false)
                            .build();
                }
                // Any other mode, including negatives, yields null, which the model stores
                // unchecked.
                default: {
                    return null;
                }
            }
        }

        // today minus 16 years
        public static Calendar getDefaultMinDate() {
            // Field 1 is Calendar.YEAR. add clamps the day of month when it does not exist in the
            // target year, so a leap day lands on 28 February.
            Calendar instance = Calendar.getInstance();
            instance.add(1, -16);
            return instance;
        }
    }

    public static final class DateDialogModelBuilder extends DialogModelBuilder {
        /**
         * With these defaults an untouched builder uses mode 0 and selects the date 16 years back.
         */
        public int mode = 0;
        public long dateMillis = 0L;

        public CalendarCallback dateCallback;

        public static int getMode(DateDialogModelBuilder builder) {
            return builder.mode;
        }

        public static long getDateMillis(DateDialogModelBuilder builder) {
            return builder.dateMillis;
        }

        public static CalendarCallback getDateCallback(DateDialogModelBuilder builder) {
            return builder.dateCallback;
        }

        public DateDialogModelBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public DateDialogModelBuilder setDateCallback(CalendarCallback dateCallback) {
            this.dateCallback = dateCallback;
            return this;
        }

        public DateDialogModelBuilder setDateMillis(long dateMillis) {
            this.dateMillis = dateMillis;
            return this;
        }

        @Override
        public DateDialogModel build() {
            return new DateDialogModel(this);
        }
    }
}
