// The stand-in servers' side of the app's packet scrambling (signalling.PacketScrambler's wire form):
// a random header of 5..254 bytes, the payload with the key added and the header XORed in, the
// header length hidden at two random header positions whose original bytes trail the packet.
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

final class Scrambler {
    private static final SecureRandom random = new SecureRandom();

    private Scrambler() {
    }

    static byte[] encode(byte[] payload, byte[] keys) {
        int h = 5 + random.nextInt(250);
        byte[] header = new byte[h];
        random.nextBytes(header);
        byte[] out = new byte[h + payload.length + 4];
        System.arraycopy(header, 0, out, 0, h);
        for (int i = 0; i < payload.length; i++) {
            out[h + i] = (byte) (((payload[i] + keys[i % keys.length]) & 0xff) ^ header[i % h]);
        }
        int p1 = 2 + random.nextInt(h - 2);
        int p2 = p1;
        while (p2 == p1) {
            p2 = 2 + random.nextInt(h - 2);
        }
        int end = h + payload.length;
        out[end] = out[0];
        out[end + 1] = out[1];
        out[end + 2] = out[p1];
        out[end + 3] = out[p2];
        out[p1] = (byte) (h >> 8);
        out[p2] = (byte) h;
        out[0] = (byte) (p1 ^ out[2]);
        out[1] = (byte) (p2 ^ out[3]);
        return out;
    }

    /** The text of a packet in data[start, end), or null when it does not decode. */
    static String decode(byte[] data, int start, int end, byte[] keys) {
        try {
            int p1 = ((data[start] ^ data[start + 2]) & 0xff) + start;
            int p2 = ((data[start + 1] ^ data[start + 3]) & 0xff) + start;
            int h = ((data[p1] & 0xff) << 8) | (data[p2] & 0xff);
            data[start] = data[end - 4];
            data[start + 1] = data[end - 3];
            data[p1] = data[end - 2];
            data[p2] = data[end - 1];
            int n = end - 4 - start - h;
            if (h < 5 || n <= 0) {
                return null;
            }
            byte[] plain = new byte[n];
            for (int i = 0; i < n; i++) {
                plain[i] = (byte) (((data[start + h + i] ^ data[start + i % h]) - keys[i % keys.length]) & 0xff);
            }
            return new String(plain, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
