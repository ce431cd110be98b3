/*
 * Formats play positions for display as m:ss, and never rolls minutes over into hours.
 */
package com.mivorio.dev137436.app443465;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {}

    /**
     * Formats a play position as minutes and two-digit seconds: 65000 gives "1:05", 3723000 gives
     * "62:03". A negative position counts as 0.
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // Locale.US keeps the digits ASCII on every device.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
