package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioInterfaceTest {
    private final AudioInterface codec = AudioInterface.getInstance();
    /**
     * 80 samples is one 10 ms frame at the 8000 Hz rate used below.
     */
    private final short[] in = new short[80];
    private final short[] out = new short[80];
    /**
     * decode reads from offset 1, so a 10-byte frame uses bytes 1 to 10 of these 12.
     */
    private final byte[] frame = new byte[12];

    private static double rms(short[] s) {
        double sum = 0;
        for (short v : s) {
            // The sum is kept in double: 80 squares of up to 2^30 each would overflow an int.
            sum += v * (double) v;
        }
        return Math.sqrt(sum / s.length);
    }

    /** Encodes in (one 10 ms frame), checks the frame length, decodes it into out. */
    private void roundTrip(int expectedLength) {
        int length = codec.encode(in, frame, 1);
        assertEquals(expectedLength, length);
        codec.decode(frame, 1, length, out, 0);
    }

    @Test
    public void toneFrameEncodesToTenBytesAndDecodesToSimilarEnergy() {
        for (int f = 0; f < 20; f++) {
            for (int i = 0; i < 80; i++) {
                // The phase runs on across frames (f * 80 + i), so the 440 Hz tone has no jump at
                // frame borders.
                in[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 80 + i) / 8000.0));
            }
            roundTrip(10);
            if (f >= 4) { // past the codec's start-up
                double ratio = rms(out) / rms(in);
                assertTrue("energy ratio " + ratio, ratio > 0.8 && ratio < 1.2);
            }
        }
    }

    @Test
    public void silenceStillGivesATenByteFrameAndDecodesToSilence() {
        // the served codec is G.729 without Annex B: no VAD, so no 2-byte SID or empty frame
        for (int f = 0; f < 10; f++) {
            roundTrip(10);
        }
        assertTrue("rms " + rms(out), rms(out) < 30);
    }

    @Test
    public void sidFrameFromTheFarEndDecodesToSilence() {
        java.util.Arrays.fill(out, (short) 1000);
        codec.decode(new byte[] {0x15, 0x2a}, 0, 2, out, 0);
        // Every sample must be exactly 0, overwriting the 1000s filled in above.
        assertEquals(0, rms(out), 0);
    }
}
