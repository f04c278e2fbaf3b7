package com.mivorio.dev508729.app464580;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the YouTube screens store and show them.
 */
public final class DateFormatter {
    private DateFormatter() {
    }

    /**
     * Now, in UTC, as "yyyy-MM-dd HH:mm:ss" (SQLite's datetime() form), so stored values sort and
     * compare as text.
     */
    public static String currentDate() {
        return format(new Date());
    }

    /**
     * The given time in the form of {@link #currentDate()}.
     */
    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * An API time such as "2024-05-01T12:00:00Z" as a local date for the list; the text itself
     * when it does not parse.
     */
    public static String formatPublished(String published) {
        if (published == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(format.parse(published));
        } catch (ParseException e) {
            return published;
        }
    }
}
