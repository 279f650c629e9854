/*
 * Stand-in for the stats server: the events that the theme reports are written
 * as one log line each (event, then its key/value pairs) instead of being sent.
 */
package com.telbenex.launcher.theme.base.stats;

import android.util.Log;

public final class StatsReporter {

    private StatsReporter() {
    }

    public static void report(boolean realtime, String event, String... keyValues) {
        StringBuilder line = new StringBuilder(event);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.i("StatsReporter", line.toString());
    }
}
