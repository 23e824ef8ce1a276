package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.Random;

/**
 * The signalling engine: fetches the operator's config, registers with the switch and carries
 * signup, rate, SMS, IM, presence and call signalling over the scrambled switch link.
 */
public final class SIPProvider {

    // The operator's config; filled from the config service when the provider starts
    private static final StunInfo config = new StunInfo();
    private static volatile String version = "";
    private static final Random random = new Random();

    public static volatile boolean registered;
    public static volatile boolean presencePublished;
    public static volatile boolean isConnected;
    public static volatile String balance = "";
    public static volatile String currency = "";
    // seconds billed as one minute; empty until the switch tells
    public static final ByteArray durationBase = new ByteArray(8);
    public static boolean smsSignupEnabled;

    public static StunInfo getConfig() {
        return config;
    }

    /** The version of the config the server sent. */
    public static String getVersion() {
        return version;
    }

    public static void appendRandomDigits(ByteArray target) {
        for (int i = 0; i < 8; i++) {
            target.appendByte('0' + random.nextInt(10));
        }
    }
}
