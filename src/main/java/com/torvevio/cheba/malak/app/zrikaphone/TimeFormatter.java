package com.torvevio.cheba.malak.app.zrikaphone;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Example: 65000 gives
 * "1:05", 3725000 gives "1:02:05".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(final int ms) {
        final int seconds = ms / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
