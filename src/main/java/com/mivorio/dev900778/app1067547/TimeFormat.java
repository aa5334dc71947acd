/*
 * Formats a playback position in milliseconds for display, always with US digits.
 */
package com.mivorio.dev900778.app1067547;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour; 0 gives "0:00". */
    static String format(int ms) {
        // Negative input counts as 0 and partial seconds are dropped: 3725000 ms is 3725 s, shown
        // as 1:02:05, and 59999 ms is shown as 0:59.
        int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
