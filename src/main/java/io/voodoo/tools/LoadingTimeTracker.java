/*
 * Exposes three public static timing fields through getters. The class never writes them itself,
 * so activityStartTime reads -1 until it is assigned.
 */
package io.voodoo.tools;

@SuppressWarnings("unused")
public class LoadingTimeTracker {

    public static long startTime;

    public static long totalPauseTime;

    public static long activityStartTime = -1L;

    public static long getStartTimestamp() {
        return startTime;
    }

    public static long getActivityStartTimestamp() {
        return activityStartTime;
    }

    public static long getTotalNativePauseTime() {
        return totalPauseTime;
    }
}
