package com.elvalio.itelmobiledialer.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * The media channel to the media server when the config asks for TLS media: a TCP connection
 * whose packets look like TLS records, with no handshake and no encryption. Each packet, in
 * both directions, is one record:
 *
 *   0x17 (application data) | 0x03 0x03 (TLS 1.2) | payload length, u16 big-endian | payload
 *
 * receiveData returns one record's payload per call.
 */
public final class FakeTlsSocket {

    private static final int APPLICATION_DATA = 0x17;

    /**
     * A single socket serves one connect and close. A closed Socket cannot be connected again.
     */
    private final Socket socket = new Socket();
    private DataInputStream in;
    private OutputStream out;

    public FakeTlsSocket() {
    }

    public void connect(SocketAddress address) throws IOException {
        socket.connect(address);
        // Nagle is turned off so that small media packets are sent at once, without waiting.
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public void setReadTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    /**
     * Reads one record into buffer and returns its payload length. A payload longer than the
     * buffer is skipped; its length is still returned.
     */
    public int receiveData(byte[] buffer) throws IOException {
        // Before connect() there is no stream to read.
        if (in == null) {
            throw new IOException("not connected");
        }
        // This blocks until a byte arrives, or until the setReadTimeout limit throws
        // SocketTimeoutException.
        int type = in.readUnsignedByte();
        int major = in.readUnsignedByte();
        int minor = in.readUnsignedByte();
        // The minor version is read but any 3.x is accepted.
        if (type != APPLICATION_DATA || major != 3) {
            throw new IOException("not a TLS record: " + type + " " + major + "." + minor);
        }
        int length = in.readUnsignedShort();
        // Callers must compare the returned length with buffer.length to tell that a record was
        // skipped.
        if (length > buffer.length) {
            in.skipBytes(length);
            return length;
        }
        in.readFully(buffer, 0, length);
        return length;
    }

    /**
     * Synchronized so that records from two writing threads never interleave on the stream.
     */
    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        // The length must be at most 65535, the u16 field. The whole record goes out in one write.
        byte[] record = new byte[5 + length];
        record[0] = APPLICATION_DATA;
        record[1] = 3;
        record[2] = 3;
        // Big-endian length: 300 is sent as 0x01 0x2C.
        record[3] = (byte) (length >> 8);
        record[4] = (byte) length;
        System.arraycopy(data, offset, record, 5, length);
        out.write(record);
    }

    public void close() throws IOException {
        socket.close();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }
}
