package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PacketScramblerTest {
    private static final byte[] KEYS = {3, 1, 4, 1, 5, 9, 2};
    private static final byte[] PAYLOAD = "REGISTER sip:switch SIP/2.0\r\nFrom: <sip:1001@switch>\r\n\r\n"
            .getBytes(StandardCharsets.UTF_8);

    /**
     * The header length is random, so each start offset is encoded and decoded in place 200 times.
     * Start 5 checks that bytes before start are left out of both calls.
     */
    private static void assertRoundTrip(int start) {
        for (int run = 0; run < 200; run++) {
            // The 300 spare bytes hold the longest header (254) plus the four bytes the encoder
            // keeps after the payload.
            byte[] buf = new byte[start + PAYLOAD.length + 300];
            System.arraycopy(PAYLOAD, 0, buf, start, PAYLOAD.length);
            int end = PacketScrambler.encodePacket(buf, start, PAYLOAD.length, KEYS);
            // Whatever the encoded packet holds beyond the payload and the four kept bytes is the
            // random header.
            int headerLength = end - start - PAYLOAD.length - 4;
            assertTrue(headerLength >= 5 && headerLength <= 254);

            int payloadEnd = PacketScrambler.decodePacket(buf, start, end, KEYS);
            assertEquals(start + PAYLOAD.length, payloadEnd);
            assertArrayEquals(PAYLOAD, Arrays.copyOfRange(buf, start, payloadEnd));
        }
    }

    @Test
    public void roundTripAtTheStartOfTheBuffer() {
        assertRoundTrip(0);
    }

    @Test
    public void roundTripBehindAPrefix() {
        assertRoundTrip(5);
    }

    @Test
    public void scrambledBytesDifferFromThePayload() {
        byte[] buf = new byte[PAYLOAD.length + 300];
        System.arraycopy(PAYLOAD, 0, buf, 0, PAYLOAD.length);
        int end = PacketScrambler.encodePacket(buf, 0, PAYLOAD.length, KEYS);
        // ISO-8859-1 maps each byte to exactly one char, so contains() looks at the raw scrambled
        // bytes.
        String wire = new String(buf, 0, end, StandardCharsets.ISO_8859_1);
        assertTrue(!wire.contains("REGISTER") && !wire.contains("1001"));
    }

    @Test
    public void invalidArgumentsAreRefused() {
        byte[] buf = new byte[400];
        assertEquals(-1, PacketScrambler.encodePacket(buf, 0, 0, KEYS));
        assertEquals(-1, PacketScrambler.encodePacket(buf, -1, 10, KEYS));
        // Nineteen payload bytes leave one spare byte, which is less than the shortest header of
        // 5.
        assertEquals(-1, PacketScrambler.encodePacket(new byte[20], 0, 19, KEYS));
        assertEquals(-1, PacketScrambler.decodePacket(buf, 10, 10, KEYS));
        assertEquals(-1, PacketScrambler.decodePacket(buf, 0, 500, KEYS));
    }

    @Test
    public void aBufferWithNoRoomForTheFourKeptBytesIsRefused() {
        for (int run = 0; run < 2000; run++) { // the random header is 5 to 254 bytes long
            // Only 254 spare bytes: a long header plus the four kept bytes may not fit. The
            // encoder must then return -1 rather than an end past the buffer.
            byte[] buf = new byte[PAYLOAD.length + 254];
            System.arraycopy(PAYLOAD, 0, buf, 0, PAYLOAD.length);
            int end = PacketScrambler.encodePacket(buf, 0, PAYLOAD.length, KEYS);
            assertTrue(end == -1 || end <= buf.length);
        }
    }
}
