/*
 * Builds one binary request in a fixed 8192-byte buffer: a 4-byte header holding the big-endian
 * message type and the total length, followed by tag-length-value fields. writeHeader must run
 * first, because each append reads its write position from the length bytes. trimToLength then
 * cuts the buffer to the length recorded there before it is sent.
 */
package com.elvalio.itelmobiledialer.topup;

public final class ProtocolMessage {
    private final String messageName = "CMessage";
    private byte[] buffer = new byte[8192];
    private int type = 0;
    private int fieldCount = 0;

    public ProtocolMessage() {
        super();
    }

    public ProtocolMessage(int messageType) {
        super();
        this.type = messageType;
        this.fieldCount = 0;
    }

    public final void writeHeader() {
        // Example: type 266 becomes bytes 0x01 0x0A, and the length is set to 4, the header's own
        // size, so the first field lands at offset 4.
        this.buffer[0] = (byte) ((this.type >> 8) & 0xFF);
        this.buffer[1] = (byte) (this.type & 0xFF);
        this.buffer[2] = 0;
        this.buffer[3] = 4;
    }

    public static int readUnsignedShort(byte[] data, int pos) {
        // Reads two bytes big-endian as a value from 0 to 65535; for example, 0x01 0x0A gives 266.
        return (((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
    }

    public static byte[] trimToLength(byte[] data) {
        // The length comes from header bytes 2 and 3, and that many bytes, header included, are
        // copied; the rest of the 8192-byte buffer is dropped.
        int length = readUnsignedShort(data, 2);
        byte[] trimmedData = new byte[length];
        for (int i = 0; i < length; i++) {
            trimmedData[i] = data[i];
        }
        return trimmedData;
    }

    public final void appendString(int tag, String value) {
        /*
         * find current size
         */
        int appendPoint = readUnsignedShort(this.buffer, 2);

        /*
         * append tag
         */
        this.buffer[appendPoint++] = (byte) ((tag >> 8) & 0xFF);
        this.buffer[appendPoint++] = (byte) (tag & 0xFF);

        // The length counts chars, and each char is written as its low byte only, so text outside
        // the one-byte range loses its high byte. Example: appendString(769, "ab") writes 03 01 00
        // 02 61 62 and raises the length from 4 to 10. Writing past 8192 bytes throws
        // ArrayIndexOutOfBoundsException.
        int fieldLength = value.length();

        /*
         * append length
         */
        this.buffer[appendPoint++] = (byte) ((fieldLength >> 8) & 0xFF);
        this.buffer[appendPoint++] = (byte) (fieldLength & 0xFF);

        /*
         * append data
         */
        for (int i = 0; i < value.length(); i++) {
            this.buffer[appendPoint++] = (byte) (value.charAt(i) & 0xFF);
        }

        /*
         * update length
         */
        this.buffer[2] = (byte) ((appendPoint >> 8) & 0xFF);
        this.buffer[3] = (byte) (appendPoint & 0xFF);

        /*
         * update field count
         */
        this.fieldCount += 1;
    }

    public final void appendInt(int tag, int value) {
        /*
         * find current size
         */
        int appendPoint = readUnsignedShort(this.buffer, 2);

        /*
         * append tag
         */
        this.buffer[appendPoint++] = (byte) ((tag >> 8) & 0xFF);
        this.buffer[appendPoint++] = (byte) (tag & 0xFF);

        // An integer always takes a 2-byte field, so only the low 16 bits of value are sent.
        int fieldLength = 2;

        /*
         * append length
         */
        this.buffer[appendPoint++] = 0;
        this.buffer[appendPoint++] = (byte) (fieldLength & 0xFF);

        /*
         * append data
         */
        this.buffer[appendPoint++] = (byte) ((value >> 8) & 0xFF);
        this.buffer[appendPoint++] = (byte) (value & 0xFF);

        /*
         * update length
         */
        this.buffer[2] = (byte) ((appendPoint >> 8) & 0xFF);
        this.buffer[3] = (byte) (appendPoint & 0xFF);

        /*
         * update field count
         */
        this.fieldCount += 1;
    }

    public final byte[] getBytes() {
        return this.buffer;
    }
}
