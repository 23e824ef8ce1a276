/*
 * Appends the lowercase hex MD5 of a byte range to the end of another buffer, sharing one
 * MessageDigest under the class lock.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hex {
    static MessageDigest digest;
    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException nsa) {}
    }

    private static byte[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static synchronized void appendMd5Hex(ByteArray dest, ByteArray src) {
        digest.reset();
        digest.update(src.arr, src.offset, src.length);
        byte[] hash = digest.digest();
        // Writing starts after dest's current content. The 16-byte hash becomes 32 characters, a
        // byte 0x3C giving '3' then 'c', so dest.arr needs 32 free slots there.
        int destMaxI = dest.offset + dest.length;
        for(int i = 0; i < hash.length; i++) {
            dest.arr[(i << 1) + destMaxI] = hexChars[(hash[i] >>> 4) & 0x0F];
            dest.arr[(i << 1) + destMaxI + 1] = hexChars[hash[i] & 0x0F];
        }
        dest.length += hash.length << 1;
    }
}
