package com.elvalio.itelmobiledialer.util;

/** Whether one of the app's screens is in front of the user. */
public final class AppVisibilityTracker {
    /**
     * Volatile, so a write from one thread is seen by readers on other threads.
     */
    private static volatile boolean visible;

    private AppVisibilityTracker() {
    }

    public static void onActivityResumed() {
        visible = true;
    }

    public static void onUserLeave() {
        visible = false;
    }
}
