/*
 * Static helpers that turn dates into strings and strings into Date or Calendar values, using
 * German-style patterns such as dd.MM.yyyy, ISO-like patterns such as yyyy-MM-dd'T'HH:mm:ss, and
 * month/year card formats. Each method builds its own SimpleDateFormat, so no formatter is shared
 * between calls or threads; all patterns use the default locale and time zone. Parsers choose a
 * pattern from the input's length and shape. They log failures through LogHelper and then return
 * null, the current date, or a value derived from it, depending on the method.
 * getExpiryDateAfterThreeYears changes the Calendar it is given.
 */
package de.norlalin.htd.android.lib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.icu.text.DateIntervalFormat;
import android.icu.text.DateIntervalInfo;
import android.icu.util.DateInterval;
import android.os.Build;

import com.google.gson.internal.bind.util.ISO8601Utils;

import de.norlalin.htd.android.lib.R;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@SuppressLint("SimpleDateFormat")
public class DateUtil {

    public enum RelativePeriod { THIS, NEXT, LATER }

    /** Parst ein Datum im Format dd.MM.yyyy. */
    public static Date parseDate(String dateStr) {
        // Stays null when parsing fails; because any Exception is caught, a null input also ends
        // in null and a log entry.
        Date dateParsed = null;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing: "32.01.2020" yields 1 February 2020.
            Date trxDateDate = dateFormat.parse(dateStr);

            Calendar trxDate = Calendar.getInstance();
            trxDate.setTime(trxDateDate);
            dateParsed = trxDate.getTime();
        } catch (Exception ex) {
            LogHelper.error("DateUtil", "parseDateFormats(" + dateStr + ") failed");
        }

        return dateParsed;
    }

    public static Calendar parseXmlDateTime(String dateTime) {
        Calendar date = null;

        try {
            Date parsed;
            // The 19-character check comes first so a plain local timestamp such as
            // "2021-05-03T10:15:30" is read in the default time zone without an offset.
            if (dateTime.length() == 19 && dateTime.charAt(10) == 'T') {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                parsed = dateFormat.parse(dateTime);
            } else if (dateTime.endsWith("Z")) {
                parsed = ISO8601Utils.parse(dateTime, new ParsePosition(0));
            } else if (dateTime.length() == 24) {
                // Reached for 24-character strings with an RFC 822 offset such as
                // "2021-05-03T10:15:30+0200".
                SimpleDateFormat xmldate_format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ");

                parsed = xmldate_format.parse(dateTime);
            } else if (dateTime.length() == 16 || dateTime.length() == 10) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                parsed = dateFormat.parse(dateTime);
            } else {
                LogHelper.error("DateUtil", "parseXMLDateFormats - neither format found");
                // An unrecognised shape returns the current time, not null; only an exception such
                // as a null input leaves the result null.
                parsed = new Date();
            }
            date = Calendar.getInstance();
            date.setTime(parsed);
        } catch (Exception exp) {
            LogHelper.error("DateUtil", "parseXMLDateFormats(" + dateTime + ") failed");
        }

        return date;
    }


    public static String formatDatePadded(Calendar aDate) {
        // Calendar.MONTH is zero-based, hence the +1: 3 March 2021 gives day 3, month 2+1, year
        // 2021, each padded by AppPrefs.leftPadNumber to its width.
        return (AppPrefs.leftPadNumber(aDate.get(Calendar.DAY_OF_MONTH), 2) + "."
                + AppPrefs.leftPadNumber(aDate.get(Calendar.MONTH) + 1, 2) + "."
                + AppPrefs.leftPadNumber(aDate.get(Calendar.YEAR), 4));
    }

    public static String formatDate(Calendar aDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return sdf.format(aDate.getTime());
    }

    public static String formatDateTimeMinutes(Calendar aDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        return sdf.format(aDate.getTime());
    }

    public static String formatDateTimeSeconds(Calendar aDate) {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return df.format(aDate.getTime());
    }

    public static String formatTimeOfDay(Calendar aDate) {
        return new SimpleDateFormat("HH:mm").format(aDate.getTime());
    }

    public static String formatTimeOfDayPadded(Calendar aDate) {
        return AppPrefs.leftPadNumber(aDate.get(Calendar.HOUR_OF_DAY), 2) + ":"
                + AppPrefs.leftPadNumber(aDate.get(Calendar.MINUTE), 2);
    }

    /**
     * Produces the same 19-character local form that the first branch of parseXmlDateTime reads
     * back.
     */
    public static String formatIsoDateTime(Calendar aDate) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(aDate.getTime());
    }

    /**
     * Parsiert ein Ablaufdatum, es darf nur eins der folgenden Formate verwendet werden:
     * yyyy-MM-dd oder MM/yyyy oder MM/yy oder yyyy-MM-dd+hh:mm
     *
     * @param expireDateStr Gültigkeitsdatum
     * @return Parsed Date
     */
    public static Date parseExpiryDate(String expireDateStr) {
        DateFormat sdf = null;
        // Starts as the current date, which is returned both for unsupported lengths and when
        // parsing throws.
        Date parsedExpireDate = new Date();

        // Only null yields null; every other input yields a Date.
        if (expireDateStr == null) {
            return null;
        }
        // The pattern is chosen by length alone: "12/25" (5) uses MM/yy and gives 1 December 2025,
        // because two-digit years are placed within 80 years before and 20 after today.
        // "2025-12-31+23:59" (16) matches the literal plus sign.
        if (expireDateStr.length() == 10) {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        } else if (expireDateStr.length() == 7) {
            sdf = new SimpleDateFormat("MM/yyyy");
        } else if (expireDateStr.length() == 5) {
            sdf = new SimpleDateFormat("MM/yy");
        } else if (expireDateStr.length() == 16) {
            sdf = new SimpleDateFormat("yyyy-MM-dd'+'HH:mm");
        } else {
            return parsedExpireDate;
        }
        try {
            parsedExpireDate = sdf.parse(expireDateStr);
        } catch (ParseException exp) {
            LogHelper.errorWithThrowable("DateUtil", "transformExpireDateFromStringToDate("
                    + expireDateStr + ") failed", exp);
        }
        return parsedExpireDate;
    }

    public static Date parseExpiryMonthEnd(String inputText) {
        SimpleDateFormat sdf;
        String datepattern = null;
        Date inputDateParsed = new Date();
        // Only 5-character MM/yy and 7-character MM/yyyy inputs get a pattern.
        if (inputText.length() == 5) {
            datepattern = "MM/yy";
        } else if (inputText.length() == 7) {
            datepattern = "MM/yyyy";
        }
        sdf = new SimpleDateFormat(datepattern);

        try {
            inputDateParsed = sdf.parse(inputText);
        } catch (ParseException exp) {
            LogHelper.errorWithThrowable("DateUtil", "transformExpireDateFromShowToSendDate("
                    + inputText + ") failed", exp);
        }
        // Moves the parsed first day to the month's last day while keeping midnight: "02/24"
        // parses to 1 February 2024 and becomes 29 February 2024. If parsing failed, the month end
        // of the current date is returned instead.
        Calendar theCal = Calendar.getInstance();
        theCal.setTime(inputDateParsed);
        theCal.set(Calendar.DAY_OF_MONTH, theCal
                .getActualMaximum(Calendar.DAY_OF_MONTH));
        return theCal.getTime();
    }

    public static Hashtable<String, String> getMonthNames(Context context) {

        // Keys are zero-based month numbers as strings, so they match
        // String.valueOf(calendar.get(Calendar.MONTH)).
        Hashtable<String, String> htMonthNames = new Hashtable<>();

        htMonthNames.put("0", context.getString(R.string.lbl_Jan));
        htMonthNames.put("1", context.getString(R.string.lbl_Feb));
        htMonthNames.put("2", context.getString(R.string.lbl_Mar));
        htMonthNames.put("3", context.getString(R.string.lbl_Apr));
        htMonthNames.put("4", context.getString(R.string.lbl_Mai));
        htMonthNames.put("5", context.getString(R.string.lbl_Jun));
        htMonthNames.put("6", context.getString(R.string.lbl_Jul));
        htMonthNames.put("7", context.getString(R.string.lbl_Aug));
        htMonthNames.put("8", context.getString(R.string.lbl_Sep));
        htMonthNames.put("9", context.getString(R.string.lbl_Okt));
        htMonthNames.put("10", context.getString(R.string.lbl_Nov));
        htMonthNames.put("11", context.getString(R.string.lbl_Dez));

        return htMonthNames;
    }

    /**
     * Erzeugt Zeichenketten in der Form 2000-01-01, 2099-12-31 bzw. 2000-01-01 +
     * HH:mm Wird true übergeben für isTerm, so wird ein Uhrzeit an das Datum
     * angehängt: yyyy-MM-dd + HH:mm
     *
     * @param selection - Kalender mit Datumsangaben
     * @param isTerm    - Datum mit Uhrzeit
     * @return String-Darstellung für das Datum
     */
    public static String formatIsoDateOptionalTime(Calendar selection, boolean isTerm) {
        // The date part is assembled field by field with zero padding; with isTerm the time
        // follows after a space, e.g. "2021-05-03 14:30".
        String result = AppPrefs.leftPadNumber(selection.get(Calendar.YEAR), 4)
                + '-' + AppPrefs.leftPadNumber(selection.get(Calendar.MONTH) + 1, 2)
                + '-' + AppPrefs.leftPadNumber(selection.get(Calendar.DAY_OF_MONTH), 2);

        if (isTerm) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            result = result + " " + df.format(selection.getTime());
        }
        return result;
    }

    public static long minutesBetween(Calendar from, Calendar then) {
        // Signed and rounded to the nearest minute; it is positive when from is later. A 90-second
        // gap gives 1.5, which rounds to 2. A gap of -90 seconds gives -1.5, which rounds to -1.
        return Math.round((from.getTimeInMillis() - then.getTimeInMillis()) / 60000.0d);
    }

    public static long daysBetween(long dateStart, long dateFinish) {
        // Direction does not matter; the result is truncated to whole days, so 47 hours gives 1.
        long different = Math.abs(dateStart - dateFinish);

        return TimeUnit.DAYS.convert(Math.abs(different), TimeUnit.MILLISECONDS);
    }

    public static String formatMonthYearShort(final Date date) {
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");
        return sdf.format(date);
    }

    public static String formatIsoDateMillis(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the long is
        // formatted directly.
        return sdf.format(millis);
    }

    public static boolean isWithinTwoMonths() {
        boolean res = true;
        long now = 0;
        Calendar limit = null;
        // limit is the same object as nowCal; now is read before the fields are reset, so it keeps
        // the current instant.
        Calendar nowCal = Calendar.getInstance();

        now = nowCal.getTimeInMillis();
        limit = nowCal;
        limit.set(Calendar.DAY_OF_MONTH,
                limit.getActualMinimum(Calendar.DAY_OF_MONTH));
        limit.set(Calendar.HOUR_OF_DAY,
                limit.getActualMinimum(Calendar.HOUR_OF_DAY));
        limit.set(Calendar.MINUTE, limit.getActualMinimum(Calendar.MINUTE));
        limit.set(Calendar.SECOND, limit.getActualMinimum(Calendar.SECOND));
        limit.set(Calendar.MILLISECOND, limit.getActualMinimum(Calendar.MILLISECOND));
        // limit becomes 00:00 on the first day of the month after next.
        limit.add(Calendar.MONTH, 2);

        long diff = limit.getTimeInMillis() - now;
        // Whole days remaining are compared with 42. At noon on 25 March, 36.5 days remain until 1
        // May, which truncates to 36, so the result is true. At noon on 10 March, 51 days remain,
        // so the result is false.
        int days = (int) (diff / (1000 * 60 * 60 * 24));
        if (days >= 42)
            res = false;
        return res;
    }

    public static String getExpiryDateAfterThreeYears(final Calendar monthYear) {
        String expDate = "";
        // Gültigkeitsdatum: Ende des Jahres in 3 Jahren
        monthYear.add(Calendar.YEAR, 3);
        monthYear.set(Calendar.MONTH,
                monthYear.getActualMaximum(Calendar.MONTH));
        monthYear.set(Calendar.DAY_OF_MONTH,
                monthYear.getActualMaximum(Calendar.DAY_OF_MONTH));
        monthYear.set(Calendar.HOUR_OF_DAY,
                monthYear.getActualMaximum(Calendar.HOUR_OF_DAY));
        monthYear.set(Calendar.MINUTE,
                monthYear.getActualMaximum(Calendar.MINUTE));

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        expDate = sdf.format(monthYear.getTimeInMillis());
        return expDate;
    }

    public static String formatMonthYear(Calendar date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
        return sdf.format(date.getTime());
    }

    /**
     * Liefert den absoluten Abstand zweier Zeitpunkte in Millisekunden.
     */
    public static long millisBetween(long firstDate, long secondDate) {
        // Returns the absolute difference unchanged, since the conversion is from milliseconds to
        // milliseconds: 500 and 200 give 300.
        long different = Math.abs(firstDate - secondDate);

        return TimeUnit.MILLISECONDS.convert(Math.abs(different), TimeUnit.MILLISECONDS);
    }

    /**
     * Formatiert den letzten Tag des Monats des Datums als yyyy-MM-dd.
     */
    public static String formatEndOfMonthIso(Date date) {
        // The day is set to the month's real maximum, so 15 April 2021 gives "2021-04-30" and
        // February follows leap years.
        Calendar theCal = Calendar.getInstance();
        theCal.setTime(date);
        int end1 = theCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        theCal.set(Calendar.DAY_OF_MONTH, end1);
        SimpleDateFormat lSdf = new SimpleDateFormat("yyyy-MM-dd");
        return lSdf.format(theCal.getTime());
    }

    public static String formatIntervalText(Calendar start, Calendar then) {
        StringBuffer text = new StringBuffer();

        // On API 24 and later, ICU DateIntervalFormat picks a pattern by the largest field that
        // differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DateInterval di = new DateInterval(start.getTimeInMillis(), then.getTimeInMillis());

            DateIntervalInfo ii = new DateIntervalInfo(Locale.GERMANY);
            // Endpoints on different days show both full date-times; the same day with a different
            // hour or minute prints the date once, e.g. "03.05.2021 10:00 - 12:30".
            ii.setIntervalPattern("Hm", Calendar.DATE,
                                  "dd.MM.yyyy HH:mm - dd.MM.yyyy HH:mm");

            ii.setIntervalPattern("Hm", Calendar.HOUR_OF_DAY,
                                  "dd.MM.yyyy HH:mm - HH:mm");

            ii.setIntervalPattern("Hm", Calendar.MINUTE,
                                  "dd.MM.yyyy HH:mm - HH:mm");

            ii.setFallbackIntervalPattern("{0} - {1}");

            DateIntervalFormat dif = DateIntervalFormat.getInstance("Hm", Locale.GERMANY, ii);

            dif.format(di, text, new FieldPosition(0));
        } else {
            // alter weg
            text.append(DateUtil.formatDateTimeMinutes(start));
            text.append(" - ");
            text.append(DateUtil.formatDateTimeMinutes(then));
        }
        return text.toString();
    }
}
