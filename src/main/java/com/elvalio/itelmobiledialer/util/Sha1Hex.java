/*
 * Returns the lowercase hex SHA-1 of a string, sharing one MessageDigest under the class lock.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha1Hex {
    static MessageDigest digest;
    static {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch(NoSuchAlgorithmException nsa) {}
    }

    public static synchronized String sha1Hex(String s) {
        digest.reset();
        // getBytes uses the platform charset. Each of the 20 hash bytes becomes two digits, byte
        // -1 giving 'ff', so results are 40 characters.
        digest.update(s.getBytes());
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
