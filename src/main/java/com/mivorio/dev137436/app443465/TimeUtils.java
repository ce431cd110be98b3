/*
 * Every stamp is written and read through one fixed pattern in UTC with strict parsing. A stored
 * stamp therefore round-trips exactly and compares correctly as text.
 */
package com.mivorio.dev137436.app443465;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps stored in the YouTube tables. They are fixed-width UTC strings, so they sort in SQL as
 * they do in time, and they parse back to the same Date.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
     * thread-safe.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    public static String getCurrentTimestamp() {
        return format().format(new Date());
    }

    /**
     * Returns null when the text is not a whole time stamp.
     */
    public static Date parseTimestamp(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        Date date = format().parse(timestamp, position);
        // On failure parse leaves the index at 0, and it stops short of the end when text follows
        // the stamp. Both cases give null.
        return position.getIndex() == timestamp.length() ? date : null;
    }
}
