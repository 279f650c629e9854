/*
 * Records the time of the first call in milliseconds; later calls keep that value because the
 * field is no longer zero.
 */
package com.telbenex.launcher.cmbase.utils;

public final class StartupUtils {

    private static long startTime;

    private StartupUtils() {
    }

    /** Records the start time, once. */
    public static synchronized void init() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }
}
