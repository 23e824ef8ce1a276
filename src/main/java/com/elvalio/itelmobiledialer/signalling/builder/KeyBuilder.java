package com.elvalio.itelmobiledialer.signalling.builder;

import java.security.SecureRandom;

/** Random header bytes that PacketScrambler puts in front of each packet. */
public final class KeyBuilder {
    private static final SecureRandom random = new SecureRandom();

    private KeyBuilder() {
    }

    /**
     * Returns length fresh random bytes; a length of 0 gives an empty array, a negative one
     * throws.
     */
    public static byte[] generateKey(int length) {
        byte[] key = new byte[length];
        random.nextBytes(key);
        return key;
    }
}
