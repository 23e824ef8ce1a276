package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.Charset;

/** Growable byte buffer; the content is arr[offset, offset + length). */
public final class ByteArray implements Serializable {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Rule: offset + length never exceeds arr.length; the bytes before offset are dead.
     */
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String text) {
        this(16);
        append(text);
    }

    public ByteArray(ByteArray src) {
        // Sixteen bytes of slack, so a few appends after the copy need no growth.
        this(src.length + 16);
        copy(src);
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /**
     * Grows to at least double: a full 256-byte buffer needing 10 more bytes becomes 512.
     */
    private void ensureCapacity(int extra) {
        int needed = offset + length + extra;
        if (needed > arr.length) {
            byte[] grown = new byte[Math.max(needed, arr.length * 2)];
            // The dead bytes before offset are copied too, so offset stays valid in the new array.
            System.arraycopy(arr, 0, grown, 0, offset + length);
            arr = grown;
        }
    }

    public void appendByte(int value) {
        ensureCapacity(1);
        arr[offset + length++] = (byte) value;
    }

    public void append(byte[] src, int start, int count) {
        ensureCapacity(count);
        System.arraycopy(src, start, arr, offset + length, count);
        length += count;
    }

    public void append(String text) {
        byte[] bytes = text.getBytes(UTF8);
        append(bytes, 0, bytes.length);
    }

    /** Appends the first count bytes of src's content. */
    public void append(ByteArray src, int count) {
        // count is clamped to 0..length: asking for 10 of a 4-byte content appends 4, and a
        // negative count appends none.
        append(src.arr, src.offset, Math.max(0, Math.min(count, src.length)));
    }

    public void copy(ByteArray src) {
        // Reset first, so the copy replaces the content instead of adding to it.
        reset();
        append(src.arr, src.offset, src.length);
    }

    /** Index of text in the content, or -1. */
    public int iTelStrstr(String text) {
        return indexOf(text.getBytes(UTF8), 0);
    }

    private int indexOf(byte[] key, int from) {
        // Positions are counted from offset, so a returned index is relative to the content start.
        for (int i = from; i + key.length <= length; i++) {
            int j = 0;
            while (j < key.length && arr[offset + i + j] == key[j]) {
                j++;
            }
            if (j == key.length) {
                return i;
            }
        }
        return -1;
    }

    /** Drops the first n bytes of the content. */
    public void forward(int n) {
        // n is clamped, so forwarding past the end just empties the content, and a negative n does
        // nothing.
        n = Math.max(0, Math.min(n, length));
        // Only offset moves; no bytes are copied or freed.
        offset += n;
        length -= n;
    }

    public byte[] getBytes() {
        byte[] out = new byte[length];
        System.arraycopy(arr, offset, out, 0, length);
        return out;
    }

    /** Appends to dest the text from key (included) up to the next '\r', at most max bytes. */
    public boolean getStrUptoSlashR(String key, ByteArray dest, int max) {
        return copyUptoSlashR(key, dest, max, true);
    }

    /** Appends to dest the text after key up to the next '\r', at most max bytes. */
    public boolean getStrValueUptoSlashR(String key, ByteArray dest, int max) {
        return copyUptoSlashR(key, dest, max, false);
    }

    private boolean copyUptoSlashR(String key, ByteArray dest, int max, boolean withKey) {
        byte[] k = key.getBytes(UTF8);
        int start = indexOf(k, 0);
        if (start < 0) {
            return false;
        }
        // Only the first occurrence of key is used.
        if (!withKey) {
            start += k.length;
        }
        int end = start;
        // Stops at '\r', at max bytes, or at the end; for content "A=12\rB" and key "A=", max 10
        // gives "12" and max 1 gives "1".
        while (end < length && end - start < max && arr[offset + end] != '\r') {
            end++;
        }
        // dest is appended to, not cleared, so callers must reset it first for a fresh value.
        dest.append(arr, offset + start, end - start);
        return true;
    }

    @Override
    public String toString() {
        // Decodes only the content as UTF-8; a multibyte character cut at either edge comes out as
        // a replacement character.
        return new String(arr, offset, length, UTF8);
    }
}
