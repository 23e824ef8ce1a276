package com.elvalio.itelmobiledialer.util;

/** Whether the dialer engine has its server configuration and can take requests. */
public final class DialerStatus {
    /**
     * Volatile, so a change made on one thread is seen at once by readers on other threads.
     */
    private static volatile boolean ready;

    private DialerStatus() {
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean isReady) {
        ready = isReady;
    }
}
