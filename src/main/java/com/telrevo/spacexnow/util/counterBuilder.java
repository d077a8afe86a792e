package com.telrevo.spacexnow.util;

import java.util.Locale;

/**
 * Builds the text of a countdown: the time between now and a moment, whichever side of now it
 * lies, so past missions can show it with " ago".
 */
public class counterBuilder {
    /**
     * Example: a moment 1 day, 2 hours, 3 minutes and 4 seconds away gives "1d 02h 03m 04s".
     */
    public String getCounter(long unixSeconds) {
        long seconds = Math.abs(unixSeconds - System.currentTimeMillis() / 1000);
        return String.format(Locale.US, "%dd %02dh %02dm %02ds",
                seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
