package com.elvalio.itelmobiledialer.media;

import org.restcomm.media.codec.g729.Decoder;
import org.restcomm.media.codec.g729.Encoder;

/**
 * G.729 for 10 ms frames: 80 samples of 8 kHz PCM16 to a 10-byte frame and back, over the
 * pure-Java G.729 codec. That codec has no Annex B (VAD/DTX), so it never makes a 2-byte SID
 * frame; a SID frame from the far end decodes to silence.
 */
public final class AudioInterface {

    private static AudioInterface instance = null;

    private final Encoder encoder = new Encoder();
    private final Decoder decoder = new Decoder();
    private final byte[] pcmIn = new byte[160];
    private final byte[] frameIn = new byte[10];

    private AudioInterface() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized AudioInterface getInstance() {
        if (instance == null) {
            instance = new AudioInterface();
        }
        return instance;
    }

    /** Encodes samples[0..80) into out at off; returns the frame length (10). */
    public int encode(short[] samples, byte[] out, int off) {
        // The encoder lock also guards pcmIn, which every encode call shares.
        synchronized (encoder) {
            for (int i = 0; i < 80; i++) {
                // Samples are packed little-endian, low byte first: 0x1234 becomes 0x34, 0x12.
                pcmIn[2 * i] = (byte) samples[i];
                pcmIn[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            byte[] frame = encoder.process(pcmIn);
            System.arraycopy(frame, 0, out, off, frame.length);
            return frame.length;
        }
    }

    /** Decodes one frame of len bytes (10, or a 2-byte SID) at in[off] into out[80 * index ..). */
    public void decode(byte[] in, int off, int len, short[] out, int index) {
        // index counts frames. Frame 2 fills out[160..240).
        int start = 80 * index;
        // Anything shorter than a full frame, such as a 2-byte SID, gives 80 zero samples and
        // never reaches the decoder.
        if (len < 10) {
            for (int i = 0; i < 80; i++) {
                out[start + i] = 0;
            }
            return;
        }
        synchronized (decoder) {
            System.arraycopy(in, off, frameIn, 0, 10);
            byte[] pcm = decoder.process(frameIn);
            for (int i = 0; i < 80; i++) {
                // The low byte is masked so it stays unsigned, while the high byte keeps its sign:
                // 0x34, 0xF2 gives 0xF234, which is -3532.
                out[start + i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            }
        }
    }
}
