/*
 * Turns a millisecond position into the player's clock text, showing an hour field only from one
 * hour on.
 */
package com.ixlerel.dev904880.app1151197;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negative input counts as zero, giving "0:00", and milliseconds are truncated; for
        // example, 3725000 is 3725 seconds, which gives "1:02:05".
        final int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Under an hour, minutes are not padded: 65000 gives "1:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
