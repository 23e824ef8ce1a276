/*
 * Plays received call audio on its own urgent-priority thread. Other code adds AudioPackets to a
 * PriorityPacketQueue through enqueue; the run loop takes them out, decodes their bytes chunk by
 * chunk and writes 80 samples per chunk to an 8000 Hz mono AudioTrack on the voice-call stream,
 * also feeding those samples to the echo canceller. getInstance creates the player when none is
 * held, and releasePlayback stops the loop and clears it. startPlayback, pausePlayback and
 * restartPlayback manage the track, the device audio mode and the queue, while playRingback writes
 * a looping tone through the same decoder and track.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AudioPlayerThread extends Thread {
    /**
     * Overwritten by the constructor: 10 packets when RTP runs over TCP, otherwise 20.
     */
    private static int queueCapacity = 100;
    private static AudioPlayerThread instance = null;
    /**
     * Sequence of the packet run last decoded; -1 after start, pause, restart or release, until
     * the next packet plays.
     */
    public static volatile int lastPlayedSeq = -1;
    /**
     * Counts the samples applyGain clamps, across all instances; nothing here resets it.
     */
    public static int clipCount = 0;
    private final int channelCount = 1;
    byte[] ringbackTone;
    boolean lowVolumeDevice;
    private SIPProvider provider;
    private float volume = AudioTrack.getMaxVolume();
    private int framesPerPacket;
    private volatile boolean running = false;
    private WebRTCEchoCanceller echoCanceller;
    private AudioTrack audioTrack;
    private AudioInterface audioInterface;
    private PriorityPacketQueue packetQueue;
    byte[] packetBuffer = new byte[800];
    int copiedLength = 0;
    private int decodedChunks;
    private int savedAudioMode;
    private AudioManager audioManager;
    private int pendingCount = 0;
    private int rbtOffset = 0, rbtLength = 0;
    private File inputFile = null;
    private File outputFile = null;
    private OutputStream inputStream = null;
    private OutputStream outputStream = null;
    private int decodeIndex = 0;
    /**
     * Holds one decoded chunk: 80 samples, which is 10 ms at 8000 Hz.
     */
    private short[] decodeBuffer = new short[80];
    byte[] frameBuffer = new byte[160];

    private long playEndTime = 0;
    private long playStartTime = 0;
    private long popTime = 0;
    private int jitterBufferLength;


    private AudioPlayerThread(SIPProvider provider) {
        super("MediaDataPlayer");
        this.provider = provider;
        audioManager = (AudioManager) this.provider.getContext().getSystemService(Context.AUDIO_SERVICE);

        framesPerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
        echoCanceller = WebRTCEchoCanceller.getInstance(audioManager);
        audioInterface = AudioInterface.getInstance();

        int destinationFrequency = 8000;

        int minimumBufferSize = AudioTrack.getMinBufferSize(destinationFrequency, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is twice the platform minimum for 8000 Hz mono 16-bit output.
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, destinationFrequency, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 2 * minimumBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(volume, volume);

        jitterBufferLength = SIPProvider.getConfig().jitterBufferLength;

        if (SIPProvider.getConfig().useTCPforRTP) {
            queueCapacity = 10;
        } else {
            queueCapacity = 20;
        }

        // The third argument is the jitter depth: a waiting dequeue is woken only once that many
        // packets are queued.
        packetQueue = new PriorityPacketQueue(queueCapacity, 800, jitterBufferLength);
        lowVolumeDevice = isLowVolumeDevice();
        // The thread starts inside the constructor, so getInstance returns a player that is
        // already running.
        start();
    }

    public static synchronized AudioPlayerThread getInstance(SIPProvider provider) {
        if (instance == null) {
            instance = new AudioPlayerThread(provider);
        }
        return instance;
    }

    @Override
    public final void run() {

        running = true;
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (running) {

            playStartTime = popTime = System.currentTimeMillis();

            AudioPacket packet = null;
            // dequeue blocks while the queue is empty but can still return null, in which case
            // this iteration does nothing.
            try {
                packet = packetQueue.dequeue();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (packet != null) {
                Log.d("PlayerThread", "SEQ no " + packet.getSequence() + " (DelayTest) popping time: " + System.currentTimeMillis());
            }

            popTime = System.currentTimeMillis();
            if (packet != null) {
                int offset = packet.getOffset();
                int currentPlayingIndex = packet.getStart();
                int endOfTheBytes = packet.getEnd();

                playStartTime = System.currentTimeMillis();

                decodedChunks = 0;


                SIPProvider.receivedAudioBytes += (endOfTheBytes - currentPlayingIndex);

                // decode full 10-byte frames first, then any remaining 2-byte frames
                while (endOfTheBytes >= currentPlayingIndex + 10) {
                    decodeAndPlay(packet.getBytes(), offset + currentPlayingIndex, 10);
                    decodedChunks++;
                    currentPlayingIndex += 10;
                }
                // Example: start 0 and end 24 give two 10-byte chunks and then two 2-byte chunks,
                // four writes in all; an odd trailing byte, as with end 25, is never decoded.
                while (endOfTheBytes >= currentPlayingIndex + 2) {
                    decodeAndPlay(packet.getBytes(), offset + currentPlayingIndex, 2);
                    decodedChunks++;
                    currentPlayingIndex += 2;
                }

                lastPlayedSeq = packet.getSequence();

                playEndTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Synchronized with playRingback, so the two never use decodeBuffer at the same time. Nothing
     * plays while CallAlertPlayer rings, although the chunk is still copied into packetBuffer
     * first.
     */
    private synchronized void decodeAndPlay(byte[] encodedBytes, int encodedBytesOffset, int encodedBytesLength) {

        copiedLength = encodedBytesLength;

        // The copy is skipped when the chunk would run past either array.
        if (encodedBytesLength <= packetBuffer.length && encodedBytesLength + encodedBytesOffset <= encodedBytes.length) {
            System.arraycopy(encodedBytes, encodedBytesOffset, packetBuffer, 0, encodedBytesLength);
        }

        if (CallAlertPlayer.ringing || audioTrack == null) { // null once releasePlayback ran
            return;
        }

        RtpSession.incrementPacketCounter();

        // decode Audio Bytes
        audioInterface.decode(encodedBytes, encodedBytesOffset, encodedBytesLength, decodeBuffer, decodeIndex);
        // decodeIndex returns to 0 before this method ends, so every decode call receives index 0.
        decodeIndex++;

        // Low-volume devices get half gain; on other devices the configured orgVoiceGain is
        // applied only when it is above 1.
        if (lowVolumeDevice) {
            applyGain(decodeBuffer, 0.5);
        } else {
            if (SIPProvider.getConfig().orgVoiceGain > 1)
                applyGain(decodeBuffer, SIPProvider.getConfig().orgVoiceGain);
        }

        long writeTime = System.currentTimeMillis();

        // Samples are written only while the track plays, and play() is called after this check,
        // so the chunk that restarts a paused track is not written.
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.write(decodeBuffer, 0, 80);
            echoCanceller.feedPlayerDataPJ(decodeBuffer, 1);
        }

        if (provider.audioPaused) {
            audioTrack.pause();
        } else if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.play();
        }

        decodeIndex = 0;
    }

    /**
     * Reads the whole asset in one read sized by available() and stores its length in rbtLength,
     * which playRingback uses to wrap; an IOException yields null, which makes playRingback return
     * at once.
     */
    private byte[] loadRingbackTone() {
        byte[] readBuffer = null;
        try {
            AssetManager assetManager = provider.getContext().getAssets();
            InputStream inputStream = assetManager.open("rbt.g729");
            rbtLength = inputStream.available();
            readBuffer = new byte[rbtLength];
            inputStream.read(readBuffer);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return readBuffer;
    }

    /**
     * Plays one 10-byte chunk of the tone per call, so the caller sets the pace.
     */
    public final synchronized void playRingback() {
        if (ringbackTone == null || audioTrack == null) {
            return;
        }

        audioInterface.decode(ringbackTone, rbtOffset, 10, decodeBuffer, decodeIndex);
        audioTrack.write(decodeBuffer, 0, 80);
        echoCanceller.feedPlayerDataPJ(decodeBuffer, 1);
        // With rbtLength 30, the offsets go 0, 10, 20 and then back to 0.
        rbtOffset = (rbtOffset < rbtLength - 10) ? rbtOffset + 10 : 0;
        decodeIndex = 0;

        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.play();
        }
    }

    /**
     * Recreates the track if it was released or failed to initialize, then flushes old samples and
     * starts it. The current audio mode is saved for pausePlayback and releasePlayback to restore;
     * the switch to MODE_IN_COMMUNICATION is skipped while CallAlertPlayer rings or on Honeycomb
     * and earlier.
     */
    public final void startPlayback() {
        lastPlayedSeq = -1;

        decodeIndex = 0;

        if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            int destinationFrequency = 8000;

            int minimumBufferSize = AudioTrack.getMinBufferSize(destinationFrequency, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, destinationFrequency,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * minimumBufferSize, AudioTrack.MODE_STREAM);
        }
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.play();
            ringbackTone = loadRingbackTone();
            this.savedAudioMode = audioManager.getMode();
            if (!CallAlertPlayer.ringing && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
    }

    public final void pausePlayback() {
        lastPlayedSeq = -1;
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.pause();

            lastPlayedSeq = -1;
            audioManager.setMode(savedAudioMode);
        }
        // reset also empties the queue and its duplicate-sequence record, so packets received
        // before the pause are not played.
        packetQueue.reset();
    }

    public final void restartPlayback() {
        lastPlayedSeq = -1;

        if (audioTrack != null) {
            // stop followed by flush discards audio already buffered in the track before it plays
            // again.
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.play();
        }
        packetQueue.reset();
    }

    public final synchronized void releasePlayback() {
        lastPlayedSeq = -1;

        // run checks this flag once per loop iteration, so the thread ends after its current
        // iteration.
        running = false;
        instance = null; // this thread ends: the next call's getInstance starts a new player
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            // With the track null, decodeAndPlay and playRingback return without writing;
            // startPlayback builds a new track.
            audioTrack = null;
            audioManager.setMode(savedAudioMode);
            Log.i("MobileDialer", "alex testing here " + savedAudioMode);
        }
    }

    public final void startBluetoothSco() {
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public final void stopBluetoothSco() {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    /**
     * Each speakerphone change also resets the echo canceller state.
     */
    public final void enableSpeakerphone() {
        audioManager.setSpeakerphoneOn(true);
        if (echoCanceller != null) {
            echoCanceller.resetEchoCancellerPJ();
        }
    }

    public final void disableSpeakerphone() {
        audioManager.setSpeakerphoneOn(false);
        if (echoCanceller != null) {
            echoCanceller.resetEchoCancellerPJ();
        }
    }

    /**
     * Works on the first 80 samples only. The limits are divided by gain so a scaled sample never
     * leaves the short range: with gain 2 the limit is 16383.5, so 20000 becomes 32767 and counts
     * as a clip, while 1000 becomes 2000. The compound *= casts back to short by truncating toward
     * zero, so 3 at gain 0.5 becomes 1.
     */
    public static void applyGain(short[] samples, double gain) {
        int maxValue = 32767;
        int minValue = -32768;
        double min = minValue / gain;
        double max = maxValue / gain;
        for (int i = 0; i < 80; i++) {
            if (samples[i] > max) {
                clipCount++;
                samples[i] = (short) maxValue;
            } else if (samples[i] < min) {
                clipCount++;
                samples[i] = (short) minValue;
            } else {
                samples[i] *= gain;
            }
        }
    }

    public final void resetQueue() {
        packetQueue.reset();
    }

    public final boolean isUniqueSequence(int sequence) {
        return packetQueue.isUniqueSequence(sequence);
    }

    public final void enqueue(AudioPacket packet) {
        packetQueue.enqueue(packet);
    }

    /**
     * True when the manufacturer matches one hard-coded name or the model matches one of six
     * listed entries, ignoring case; decodeAndPlay then halves every chunk.
     */
    public static boolean isLowVolumeDevice() {
        String[] deviceList = {"PHS-601", "Lenovo A319", "PGN-506", "Condor C7", "PGN506", "PGN409"};
        Log.d("Device Model", "Device Model: " + Build.MODEL);
        if (Build.MANUFACTURER.equalsIgnoreCase("Condor")) {
            return true;
        }
        for (int k = 0; k < 6; k++) {
            if (deviceList[k].equalsIgnoreCase(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }
}
