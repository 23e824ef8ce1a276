package com.elvalio.itelmobiledialer.signalling;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Test helper: a second user of the switch, speaking the app's wire form through PacketScrambler. */
public final class SwitchPeer implements AutoCloseable {
    final String number;
    private final String password;
    private final byte[] keys;
    private InetSocketAddress switchAddress;
    final DatagramSocket socket = new DatagramSocket();
    private int cseq;

    SwitchPeer(String number, String password, String keysHex, int switchPort) throws IOException {
        this.number = number;
        this.password = password;
        // Two hex digits make one key byte, so "0a1b" gives {0x0a, 0x1b}. An odd last digit is
        // dropped.
        this.keys = new byte[keysHex.length() / 2];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (byte) Integer.parseInt(keysHex.substring(2 * i, 2 * i + 2), 16);
        }
        this.switchAddress = new InetSocketAddress("127.0.0.1", switchPort);
        socket.setSoTimeout(5000);
    }

    public void send(String text) throws IOException {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        // 300 spare bytes give the encoder room for its header and kept bytes.
        byte[] buf = new byte[plain.length + 300];
        System.arraycopy(plain, 0, buf, 0, plain.length);
        int end = PacketScrambler.encodePacket(buf, 0, plain.length, keys);
        socket.send(new DatagramPacket(buf, end, switchAddress));
    }

    /** The next packet whose text contains every given part, or null after the timeout. */
    public String receive(String... parts) throws IOException {
        long until = System.currentTimeMillis() + 5000;
        // Datagrams longer than 16384 bytes are cut off by receive().
        byte[] buf = new byte[16384];
        // Packets that lack a part are skipped. A single receive() that waits out the socket's 5 s
        // timeout ends the search with null.
        while (System.currentTimeMillis() < until) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                switchAddress = (InetSocketAddress) p.getSocketAddress(); // answers go where it came from
                int end = PacketScrambler.decodePacket(buf, 0, p.getLength(), keys);
                String text = new String(buf, 0, end, StandardCharsets.UTF_8);
                boolean all = true;
                for (String part : parts) {
                    all &= text.contains(part);
                }
                if (all) {
                    return text;
                }
            } catch (SocketTimeoutException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * CSeq rises by one for each request this peer builds. Content-Length counts UTF-8 bytes, not
     * chars.
     */
    public String request(String method, String to, String callId, String extra, String body) {
        return method + " sip:" + to + "@itel SIP/2.0\r\nFrom: <sip:" + number + "@itel>;tag=777\r\nTo: <sip:" + to
                + "@itel>\r\nCall-ID: " + callId + "\r\nCSeq: " + (++cseq) + " " + method + "\r\n" + extra
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    /** The response to a received request, its headers echoed. */
    public static String answer(String request, String status, String extra) {
        StringBuilder t = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        // Only headers the request carries are copied, in this order.
        for (String h : new String[]{"From", "To", "Call-ID", "CSeq", "Event", "X-GroupID"}) {
            String v = header(request, h);
            if (v.length() > 0) {
                t.append(h).append(": ").append(v).append("\r\n");
            }
        }
        return t.append(extra).append("Content-Length: 0\r\n\r\n").toString();
    }

    /**
     * Returns the first line starting with "name: ", body lines included, or "" if none matches.
     */
    public static String header(String text, String name) {
        for (String line : text.split("\r\n")) {
            if (line.startsWith(name + ": ")) {
                return line.substring(name.length() + 2);
            }
        }
        return "";
    }

    public void register() throws Exception {
        send(request("REGISTER", number, "reg-" + number, "Expires: 60\r\n", ""));
        String challenge = receive("401");
        // The nonce is the text between nonce=" and the next quote. If no 401 arrives in time,
        // challenge is null and this throws.
        String nonce = challenge.substring(challenge.indexOf("nonce=\"") + 7);
        nonce = nonce.substring(0, nonce.indexOf('"'));
        StringBuilder digest = new StringBuilder();
        // The response is the lowercase hex MD5 of "number:nonce:password", two digits per byte.
        for (byte b : MessageDigest.getInstance("MD5").digest((number + ":" + nonce + ":" + password)
                .getBytes(StandardCharsets.UTF_8))) {
            digest.append(String.format("%02x", b));
        }
        send(request("REGISTER", number, "reg-" + number, "Expires: 60\r\nAuthorization: Digest username=\""
                + number + "\", nonce=\"" + nonce + "\", response=\"" + digest + "\"\r\n", ""));
        if (receive("SIP/2.0 200") == null) {
            throw new IllegalStateException("peer not registered");
        }
    }

    /** A registered peer for a user the stand-in switch holds. */
    public static SwitchPeer registered(com.elvalio.itelmobiledialer.TestHost host, String number, String password)
            throws Exception {
        // The last "keys" entry in the switch config wins.
        String keys = null;
        for (String[] entry : host.switchServer.config) {
            if (entry[0].equals("keys")) {
                keys = entry[1];
            }
        }
        SwitchPeer peer = new SwitchPeer(number, password, keys, host.switchServer.port());
        peer.register();
        return peer;
    }

    /** Calls a number; the far end's media is to go to mediaPort. Returns the Call-ID. */
    public String invite(String to, int mediaPort) throws IOException {
        String callId = "call-" + System.nanoTime();
        send(request("INVITE", to, callId, "X-Call-Type: 0\r\nX-Media-Port: " + mediaPort + "\r\n", ""));
        return callId;
    }

    @Override
    public void close() {
        socket.close();
    }
}
