package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;

/**
 * One received media packet. The encoded audio is data[start + headerLength, start + length),
 * read as getBytes()[getOffset() + getStart(), getOffset() + getEnd()).
 */
public final class AudioPacket implements Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] data;
    private int headerLength;
    private int length;
    private int startPosition;
    private int totalLength;
    private int sequence;

    /**
     * The capacity is fixed here. data is never reallocated.
     */
    public AudioPacket(int capacity) {
        data = new byte[capacity];
    }

    public byte[] getData() {
        return data;
    }

    /**
     * getBytes and getData return the same array.
     */
    public byte[] getBytes() {
        return data;
    }

    public void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }

    public int getOffset() {
        return headerLength;
    }

    public int getStart() {
        return startPosition;
    }

    /**
     * headerLength is subtracted because callers add getOffset (headerLength) back. With start 4,
     * length 30 and header 12, getEnd is 22 and the payload is bytes [16, 34).
     */
    public int getEnd() {
        return startPosition + length - headerLength;
    }
}
