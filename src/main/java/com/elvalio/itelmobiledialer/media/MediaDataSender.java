/*
 * Captures microphone audio on a dedicated high-priority thread, encodes it in 10-byte frames and
 * sends it as RTP-style packets to the call's media address. The thread parks on a private lock
 * while stopped: startSending wakes it, while stopSending, or a send attempted while media is
 * inactive, sends it back to park, and shutdown ends it. Each pass of the run loop either sends a
 * queued DTMF digit as a burst of RFC 2833-style event packets, or fills one packet with up to
 * framesPerPacket frames. Those frames come from the encoder, or from ringback or hold-music
 * assets when the call state calls for them. Configuration decides the header layout and can
 * reshape, mask, duplicate or add filler packets before sendPacket picks TLS, a TCP socket pool,
 * the social-bypass sender or plain UDP. The same loop also refreshes the call-duration text on
 * the call handler.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Thread subclass whose run loop is the only code that builds and sends packets. The public
 * methods mostly set volatile flags or the command field, which run polls, so callers never touch
 * the socket, the recorder or packetBuffer's layout directly.
 */
public final class MediaDataSender extends Thread {

    public static int       activeSenders = 0;
    private SIPProvider     provider;
    /**
     * Cleared by shutdown to end the run loop and set true by run on entry. Shutdown checks this
     * flag first, so calling it before run has started does nothing.
     */
    private volatile boolean     running = false;
    /**
     * Read once in the constructor. When true, every captured frame is scaled by 0.5 and the
     * configured terVoiceGain is ignored.
     */
    private boolean         lowVolumeDevice;

    /**
     * Bytes placed after payloadOffset in the current packet. It is reset to 0 for every packet
     * and grows by 10 or 2 per frame. In byte-saver mode it grows by 2 more for the trailing
     * sequence number, so the send length always comes from payloadOffset + payloadLength.
     */
    private int             payloadLength;
    /**
     * Selects one of two header layouts. One is the configured custom header with the sequence
     * number appended after the payload. The other is a fixed 12-byte RTP header with sequence and
     * timestamp in bytes 2 to 7. Run and startSending both re-read it from config.
     */
    private volatile boolean     byteSaverEnabled = false;
    /**
     * True while the run thread is parked or about to park. It starts true, so the thread created
     * by the constructor parks before sending anything. Only run sets it back to false, in the
     * finally block after it is woken, and startSending waits for exactly that change.
     */
    private volatile boolean     waiting          = true;
    /**
     * DTMF event code waiting to be sent, or -1 for none. sendDtmf writes it, and run clears it
     * after each burst and again on every wake.
     */
    private volatile int         command          = -1;
    /**
     * Byte size of the ringback asset, set by loadRingbackTone. The frame loop uses it to decide
     * when the read offset wraps back to 0.
     */
    private int             ringbackLength   = 0;
    private int             holdMusicLength  = 0;
    /**
     * Mute flag read once per packet and again inside the duplicate loop. While set, zero-filled
     * packets of the normal length replace the audio packets, so traffic keeps flowing at the same
     * rate.
     */
    private volatile boolean     paused           = false;
    /**
     * Number of extra padded copies sent after each data packet. startSending and run refresh it
     * from config.
     */
    private int             duplicateCount;

    /**
     * Shared outgoing buffer holding header, payload, trailing sequence bytes and any padding. It
     * is allocated at the start of run, so startSending, which writes header bytes into it,
     * depends on the thread having reached that point.
     */
    private byte[]          packetBuffer;

    /**
     * dataPacket wraps packetBuffer itself, not a copy, so every in-place change to the buffer is
     * what the next send transmits.
     */
    private volatile DatagramPacket  dataPacket;
    private volatile DatagramPacket  pausePacket;
    private volatile DatagramPacket  dummyPacket;     // carries random filler frames

    /**
     * Capacity of packetBuffer. Header, payload, padding and the random-layout tail are all
     * written by index into this array, so any new layout must stay below it.
     */
    private final int  maxPacketSize    = 1500;  // size of the outgoing packet buffer
    /**
     * Header length reported by config. In byte-saver mode it is where the payload starts. The XOR
     * path also checks it to decide whether byte 0 is overwritten with a fresh random mask.
     */
    private int             rtpHeaderLength;
    /**
     * Index in packetBuffer where the first frame goes: the configured header length in byte-saver
     * mode, otherwise 12.
     */
    private int             payloadOffset;

    /**
     * Number of 80-sample frames, 10 ms each at 8000 Hz, put in each packet. It also sets the
     * pacing sleep and the interval at which the duration refreshes.
     */
    private int             framesPerPacket;

    /**
     * Wall-clock times around one packet's capture loop. The difference is subtracted from the
     * packet interval to size the pacing sleep.
     */
    private long            frameStartTime;
    private long            frameEndTime;

    /**
     * Set by markActivity. The displayed duration counts from this moment.
     */
    private long            sessionStartTime;
    /**
     * Zero means no call is being timed, which turns off duration updates. markActivity sets it;
     * stopSending and clearActivity reset it to 0.
     */
    private volatile long        lastActivityTime = 0;
    /**
     * Time of the last duration refresh. Another refresh is forced once more than 500 ms have
     * passed, even between seqThreshold multiples.
     */
    private long            lastLogTime;
    /**
     * Reused for every duration string; it is cleared with setLength(0) before each refresh.
     */
    private StringBuilder   timeText = new StringBuilder();
    private long            elapsedTime;

    byte[] inputBuffer            = new byte[2000];
    /**
     * Backing array of pausePacket. Nothing in this class writes to it, so muted packets consist
     * entirely of zero bytes.
     */
    byte[] pauseBuffer;
    /**
     * Built each time the thread wakes and released each time it parks or shuts down, so the
     * microphone is only held while sending.
     */
    private AudioRecord audioRecord;
    /**
     * Platform echo canceller attached to the recorder's audio session on API 16 and later. It is
     * released along with the recorder.
     */
    private AcousticEchoCanceler echoCanceler;
    AudioManager audioManager;


    /**
     * Created lazily in startSending, and only when social bypass is enabled and neither TCP nor
     * TLS carries RTP. sendPacket routes every packet through it whenever social bypass is
     * enabled.
     */
    private SocialBypassSender bypassTransport = null;
    /**
     * Socket pool for RTP over TCP. It is created on the first wake where TCP is available and
     * configured, resumed on every wake, closed when parking and reset on shutdown.
     */
    private SocketPool tcpTransport    = null;

    private File rbtFile = null;
    private File holdMusicFile = null;
    private OutputStream rbtStream = null;
    private OutputStream holdMusicStream = null;

    int maxLevel = Integer.MIN_VALUE;
    int minLevel = Integer.MAX_VALUE;

    /**
     * Consecutive failed TCP sends. A successful TCP send resets it to 0.
     */
    int errorCount = 0;
    /**
     * Count of TCP send attempts. startSending and stopSending restart it at 1.
     */
    int sentCount = 1;
    /**
     * Monitor the run thread waits on while parked. It is separate from this object's own monitor,
     * which the synchronized methods hold, so parking does not block those methods.
     */
    private final Object lock = new Object();

    /**
     * Reads the byte-saver flag and the device volume class, looks up the audio service, then
     * starts the thread right away. Run allocates the buffers and parks because waiting starts
     * true, so nothing is captured or sent until startSending.
     */
    public MediaDataSender(SIPProvider provider) {
        super("MediaDataSend");
        this.provider = provider;
        byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;
        lowVolumeDevice = AudioPlayerThread.isLowVolumeDevice();

        audioManager = (AudioManager)this.provider.getContext().getSystemService(Context.AUDIO_SERVICE);

        start();
    }

    /**
     * Only sets flags. The run loop notices waiting at the next frame read or the top of the loop,
     * sends any partly filled packet, and then releases the recorder, echo canceller and TCP pool
     * before parking. Resetting lastActivityTime stops duration updates immediately.
     */
    synchronized public void stopSending(){
        waiting = true;
        lastActivityTime = 0;
        sentCount = 1;
    }

    /**
     * Reloads packet settings from config, rewrites the fixed header bytes in packetBuffer, then
     * blocks until the run thread has really woken. Callers can therefore rely on the sender
     * running when this returns.
     */
    synchronized public void startSending() {
        framesPerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
        duplicateCount = SIPProvider.getConfig().duplicateOutgoingPacket;

        rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();


        byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;

        // Same header setup as in run, repeated so that a config change between calls applies to
        // the next call. The custom header is copied here once, not for every packet.
        if (byteSaverEnabled) {
            payloadOffset = rtpHeaderLength;
            if (rtpHeaderLength > 0) {
                ByteArray arr = SIPProvider.getConfig().RTP_HEADER;
                System.arraycopy(arr.arr, arr.offset, packetBuffer, 0, rtpHeaderLength);
            }
        }
        else{
            // Standard layout. Byte 0 is -128, that is 0x80, RTP version 2. Byte 1 is 18, the
            // static RTP payload type for G.729, with the marker bit clear. Bytes 8 to 11 are a
            // fixed SSRC. Bytes 2 to 7 are filled per packet.
            payloadOffset = 12;
            packetBuffer[0] = -128;
            packetBuffer[1] = 18;
            packetBuffer[8] = 25;
            packetBuffer[9] = 46;
            packetBuffer[10] = 32;
            packetBuffer[11] = 77;
        }

        // The bypass sender is kept across calls once created; only shutdown stops it.
        if (SIPProvider.getConfig().enableSocialBypass == 1) {
            if(bypassTransport == null && !SIPProvider.getConfig().useTCPforRTP && !SIPProvider.getConfig().useTLSforRTP) {
                bypassTransport = new SocialBypassSender(provider);
            }
        }

        // A notify is lost if the run thread is not yet inside lock.wait. It is therefore repeated
        // every 5 ms until run clears waiting in its finally block, and only then does this method
        // return.
        while (waiting) {

            synchronized (lock) {
                lock.notify();
            }

            try {
                wait(5); // lets go of this monitor, which the sender thread may need before it waits
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Restarts the TCP send count once the thread is confirmed awake.
        sentCount = 1;
        Log.i("timetesting","MediaDataSend resume called time: "+System.currentTimeMillis());
    }
    /**
     * Points all three packets at the provider's current media address. On each wake run
     * re-targets only dataPacket, so the pause and dummy packets follow an address change only
     * through this method. The packets exist only after run has created them.
     */
    public final void updateRemoteAddress(){
        dataPacket.setSocketAddress(provider.mediaAddress);
        pausePacket.setSocketAddress(provider.mediaAddress);
        dummyPacket.setSocketAddress(provider.mediaAddress);
    }

    @Override
    public final void run() {
        // Urgent-audio priority keeps the blocking reads and sends on schedule. The thread lives
        // as long as this sender and parks between calls rather than exiting.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        running = true;
        // These settings are read again here because the thread may start before startSending is
        // ever called.
        framesPerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
        duplicateCount = SIPProvider.getConfig().duplicateOutgoingPacket;

        rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();

        boolean randomEnabled = RandomUtils.enabled;

        int ringbackOffset = 0, holdMusicOffset = 0;


        // Both assets are loaded once for the life of the thread. A null result disables the
        // ringback branch; for hold music it disables only the on-hold half of that condition.
        byte[] ringbackTone = loadRingbackTone();
        byte[] holdMusic = loadHoldMusic();

        // Starting RTP timestamp and sequence number. As locals of run they persist across stop
        // and start cycles, so numbering continues between calls.
        int timestamp = 909000;
        int seqNo = 1;

        // The buffer must exist before the header is written below and before the packets wrap it.
        packetBuffer = new byte[maxPacketSize];


        byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;

        if (byteSaverEnabled) {
            payloadOffset = rtpHeaderLength;
            if (rtpHeaderLength > 0) {
                ByteArray arr = SIPProvider.getConfig().RTP_HEADER;
                System.arraycopy(arr.arr, arr.offset, packetBuffer, 0, rtpHeaderLength);
            }
        }
        else{
            payloadOffset = 12;
            packetBuffer[0] = -128;
            packetBuffer[1] = 18;
            packetBuffer[8] = 25;
            packetBuffer[9] = 46;
            packetBuffer[10] = 32;
            packetBuffer[11] = 77;
        }

        // One 10 ms frame: 80 samples at 8000 Hz, 16-bit mono.
        short samples[] = new short[80];
        int seqThreshold = 1;

        // Local copy of the provider socket, refreshed on each wake. A socket replaced during a
        // call is only picked up at the next wake.
        DatagramSocket socket = provider.mediaSocket;

        // All three packets start at the full 1500-byte length. Each send first sets the real
        // length.
        dataPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
        pauseBuffer = new byte[packetBuffer.length];
        pausePacket = new DatagramPacket(pauseBuffer, packetBuffer.length);
        // dummyPacket is later moved onto its own array through setData. Until then it shares
        // pauseBuffer with pausePacket.
        dummyPacket = new DatagramPacket(pauseBuffer, packetBuffer.length);

        AudioInterface audioInterface = AudioInterface.getInstance();
        // Software echo canceller that runs on every captured frame, in addition to the platform
        // AcousticEchoCanceler.
        WebRTCEchoCanceller canceller = WebRTCEchoCanceller.getInstance(audioManager);
        // seqThreshold makes the duration refresh run roughly every 500 ms of audio. With 2 frames
        // per packet it is 500 / 20 = 25, so every 25th sequence number. Above 50 frames per
        // packet the quotient is 0 and 2 is used instead.
        int turnON = 500;
        seqThreshold = turnON  / (10 * framesPerPacket);
        if(seqThreshold <= 0){
            seqThreshold = 2;
        }

        // Each pass sends one audio packet or one DTMF burst. Exceptions are caught at the bottom
        // of the loop, so a failure loses that packet and the loop carries on.
        while (running) {
            try {
                // Parking branch. Devices are released before the wait so the microphone, the echo
                // canceller and the TCP sockets are not held between calls.
                if (waiting) {

                    //release the record
                    if (audioRecord != null) {
                        audioRecord.stop();
                        audioRecord.release();
                        audioRecord = null;
                    }

                    //release AEC
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (null != echoCanceler) {
                            echoCanceler.release();
                            echoCanceler = null;
                        }
                    }

                    //stop TCP
                    if (SIPProvider.tcpAvailable && SIPProvider.getConfig().useTCPforRTP) {
                        if(tcpTransport != null) {
                            tcpTransport.closeAll();
                        }
                    }

                    // Blocks until startSending notifies or shutdown interrupts. Either way the
                    // finally block clears waiting, which is the change startSending's loop is
                    // watching for.
                    synchronized (lock) {
                        try {
                            lock.wait();
                        } catch (Exception e) {

                        } finally {
                            waiting = false;
                        }
                    }


                    Log.i("timetesting","MediaDataSend wake from wait time: "+System.currentTimeMillis());

                    // The socket and address are re-read after the wait because the provider may
                    // have set up a new media path while the thread was parked.
                    socket = provider.mediaSocket;
                    dataPacket.setSocketAddress(provider.mediaAddress);


                    // Drops any digit queued while parked, so key presses made between calls are
                    // not replayed once audio resumes.
                    setCommand(-1);

                    // After shutdown's interrupt, running is false and the loop ends here without
                    // opening the microphone.
                    if (!running) {
                        break;
                    }
                    // VOICE_COMMUNICATION exists from API 11; earlier versions fall back to the
                    // plain microphone source.
                    int audioSource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                            ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;

                    // Eight times the platform minimum, with a floor of 1600 bytes, which is 100
                    // ms of 16-bit mono at 8000 Hz (8000 × 2 × 0.1). For example, a minimum of 640
                    // gives 5120.
                    int recordBufferLength = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 8;
                    if (recordBufferLength < 1600) {
                        recordBufferLength = 1600;
                    }

                    // The recorder is always null at this point because the parking branch
                    // released it, so a new one is built. The second check retries once with
                    // double the buffer if the first did not initialize.
                    if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        audioRecord = new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferLength);
                    }
                    if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        audioRecord.release(); // the first try, which did not initialize
                        audioRecord = new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferLength * 2);
                    }

                    //initialize aec
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Attached only when the device reports the effect as available. A null
                        // from create leaves capture without the platform canceller, and the
                        // software canceller still runs.
                        if (AcousticEchoCanceler.isAvailable()) {
                            echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                            if (echoCanceler != null && !echoCanceler.getEnabled()) {
                                echoCanceler.setEnabled(true);
                            }
                        }
                    }

                    // From here on, each read in the frame loop blocks until 80 new samples are
                    // available.
                    audioRecord.startRecording();


                    // The pool is created on the first wake and resumed on every wake after
                    // parking closed it.
                    if (SIPProvider.tcpAvailable && SIPProvider.getConfig().useTCPforRTP) {
                        if(tcpTransport == null) {
                            tcpTransport = new SocketPool(provider);
                        }
                        tcpTransport.resume();
                    }
                }

                // A pending command turns this pass into a DTMF burst instead of an audio packet.
                int cmd = getCommand();

                if (cmd != -1) {                            //NEED TO SEND DTMF
                    boolean rtpEvent2833Loop = true;
                    // Sixteen bytes: a 12-byte RTP header plus the 4-byte RFC 2833 event payload.
                    // Byte 12 is the event code, byte 13 holds the end flag and volume, and bytes
                    // 14 and 15 hold the duration.
                    byte[] event = new byte[16];
                    DatagramPacket eventPacket = new DatagramPacket(event, 16);
                    eventPacket.setSocketAddress(provider.mediaAddress);



                    // The whole burst reuses the current audio timestamp. The timestamp does not
                    // advance during the burst, so the next audio packet continues from the same
                    // value.
                    event[4] = (byte) (timestamp >> 24 & 0xFF);
                    event[5] = (byte) (timestamp >> 16 & 0xFF);
                    event[6] = (byte) (timestamp >> 8 & 0xFF);
                    event[7] = (byte) (timestamp >> 0 & 0xFF);
                    event[0] = -128;
                    // Byte 1 carries the marker bit and payload type. -32 is 0xE0, the marker set
                    // plus type 96, and is used when the negotiated DTMF type is 96; any other
                    // type gets the fixed alternative.
                    if(provider.dtmfPayloadType == 96){
                        event[1] = -32;
                    }else{
                        event[1] = -27;
                    }
                    // Same fixed SSRC bytes as the standard audio header.
                    event[8] = 25;
                    event[9] = 46;
                    event[10] = 32;
                    event[11] = 77;
                    // k counts the event packets sent, m is the sequence number of the next one
                    int k = 1;
                    int m = seqNo;

                    // Each pass first writes m as the sequence number, then re-reads the command,
                    // so the event code is taken from the field again for every packet.
                    while (rtpEvent2833Loop){
                        event[2] = (byte) (m >> 8 & 0xFF);
                        event[3] = (byte) (m >> 0 & 0xFF);
                        int n = getCommand();

                        // Worked case for digit 5 starting at sequence s. Packets 1 to 3 all carry
                        // sequence s with the same first duration. Packets 4 to 9 carry s to s+5
                        // with growing durations, and packet 9 sets the end flag (byte 13 = -128).
                        // Packets 10 and 11 repeat it with sequence s+6. On the twelfth pass the k
                        // > 11 test stops the loop without sending, leaving m = s+6.
                        switch(n){
                            // Digit 0 runs longest: 13 packets, with m advancing on k = 4 to 11
                            // for eight increments, and the end flag from k = 11.
                            case 0:
                                if(k > 13){
                                    rtpEvent2833Loop= false;

                                    // Leaves m unchanged. k is never read again because the loop
                                    // flag is now false. The same pattern ends every digit's case
                                    // below.
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                }
                                else{
                                    // Shared by all digits: k = 1 to 3 repeat the initial duration
                                    // without advancing m, the middle cases advance m once each as
                                    // the duration grows, and the last cases carry the end flag.
                                    switch (k) {
                                        case 4:
                                            event[12] = 0;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = -32;
                                            m += 1;
                                            break;
                                        case 5:
                                            event[12] = 0;
                                            event[13] = 0;
                                            event[14] = 2;
                                            event[15] = -128;
                                            m += 1;
                                            break;
                                        case 6:
                                            event[12] = 0;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = 32;
                                            m += 1;
                                            break;
                                        case 7:
                                            event[12] = 0;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = -64;
                                            m += 1;
                                            break;
                                        case 8:
                                            event[12] = 0;
                                            event[13] = 0;
                                            event[14] = 4;
                                            event[15] = 96;
                                            m += 1;
                                            break;
                                        case 9:
                                            event[12] = 0;
                                            event[13] = 0;
                                            event[14] = 5;
                                            event[15] = 0;
                                            m += 1;
                                            break;
                                        case 10:
                                            event[12] = 0;
                                            event[13] = 0;
                                            event[14] = 5;
                                            event[15] = -96;
                                            m += 1;
                                            break;
                                        case 11:
                                            event[12] = 0;
                                            event[13] = -128;
                                            event[14] = 6;
                                            event[15] = 64;
                                            m += 1;
                                            break;
                                        case 12:
                                            event[12] = 0;
                                            event[13] = -128;
                                            event[14] = 6;
                                            event[15] = 64;
                                            break;
                                        case 13:
                                            event[12] = 0;
                                            event[13] = -128;
                                            event[14] = 6;
                                            event[15] = 64;
                                            break;
                                        // The first three packets share one sequence number and
                                        // the same duration, because m += 0 keeps it from
                                        // advancing.
                                        case 1:
                                            event[12] = 0;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 2:
                                            event[12] = 0;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 3:
                                            event[12] = 0;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                    }
                                    k += 1;
                                }
                                break;
                            // Digits 1, 2, 4 and 5 and codes 10 and 11 stop after 11 packets with
                            // six sequence increments. The end flag first appears at k = 9.
                            case 1:
                                if(k > 11){
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop=false;
                                }
                                else{
                                    switch (k) {
                                        case 4:
                                            event[12] = 1;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = -32;
                                            m += 1;
                                            break;
                                        case 5:
                                            event[12] = 1;
                                            event[13] = 0;
                                            event[14] = 2;
                                            event[15] = -128;
                                            m += 1;
                                            break;
                                        case 6:
                                            event[12] = 1;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = 32;
                                            m += 1;
                                            break;
                                        case 7:
                                            event[12] = 1;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = -64;
                                            m += 1;
                                            break;
                                        case 8:
                                            event[12] = 1;
                                            event[13] = 0;
                                            event[14] = 4;
                                            event[15] = 96;
                                            m += 1;
                                            break;
                                        case 9:
                                            event[12] = 1;
                                            event[13] = -128;
                                            event[14] = 5;
                                            event[15] = 0;
                                            m += 1;
                                            break;
                                        case 10:
                                            event[12] = 1;
                                            event[13] = -128;
                                            event[14] = 5;
                                            event[15] = 0;
                                            break;
                                        case 11:
                                            event[12] = 1;
                                            event[13] = -128;
                                            event[14] = 5;
                                            event[15] = 0;
                                            break;
                                        case 1:
                                            event[12] = 1;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 2:
                                            event[12] = 1;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 3:
                                            event[12] = 1;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                    }
                                    k += 1;
                                }
                                break;
                            // Same packet count and sequence pattern as digit 1. Only the event
                            // code and the closing duration bytes differ.
                            case 2:
                                if(k > 11){
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop=false;
                                }
                                else{
                                    switch (k) {
                                        case 4:
                                            event[12] = 2;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = -32;
                                            m += 1;
                                            break;
                                        case 5:
                                            event[12] = 2;
                                            event[13] = 0;
                                            event[14] = 2;
                                            event[15] = -128;
                                            m += 1;
                                            break;
                                        case 6:
                                            event[12] = 2;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = 32;
                                            m += 1;
                                            break;
                                        case 7:
                                            event[12] = 2;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = -64;
                                            m += 1;
                                            break;
                                        case 8:
                                            event[12] = 2;
                                            event[13] = 0;
                                            event[14] = 4;
                                            event[15] = 96;
                                            m += 1;
                                            break;
                                        case 9:
                                            event[12] = 2;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = -80;
                                            m += 1;
                                            break;
                                        case 10:
                                            event[12] = 2;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = -80;
                                            break;
                                        case 11:
                                            event[12] = 2;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = -80;
                                            break;
                                        case 1:
                                            event[12] = 2;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 2:
                                            event[12] = 2;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 3:
                                            event[12] = 2;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                    }
                                    k += 1;
                                }
                                break;
                            // Digit 3 stops after 12 packets with seven increments at k = 4 to 10
                            // and the end flag from k = 10. Its durations at k = 8 and 9 also
                            // differ from the other digits.
                            case 3:
                                if(k > 12){
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop=false;
                                }
                                else{
                                    switch (k) {
                                    case 4:
                                        event[12] = 3;
                                        event[13] = 0;
                                        event[14] = 1;
                                        event[15] = -32;
                                        m += 1;
                                        break;
                                    case 5:
                                        event[12] = 3;
                                        event[13] = 0;
                                        event[14] = 2;
                                        event[15] = -128;
                                        m += 1;
                                        break;
                                    case 6:
                                        event[12] = 3;
                                        event[13] = 0;
                                        event[14] = 3;
                                        event[15] = 32;
                                        m += 1;
                                        break;
                                    case 7:
                                        event[12] = 3;
                                        event[13] = 0;
                                        event[14] = 3;
                                        event[15] = -64;
                                        m += 1;
                                        break;
                                    case 8:
                                        event[12] = 3;
                                        event[13] = 0;
                                        event[14] = 5;
                                        event[15] = 0;
                                        m += 1;
                                        break;
                                    case 9:
                                        event[12] = 3;
                                        event[13] = 0;
                                        event[14] = 5;
                                        event[15] = 80;
                                        m += 1;
                                        break;
                                    case 10:
                                        event[12] = 3;
                                        event[13] = -128;
                                        event[14] = 5;
                                        event[15] = 0;
                                        m += 1;
                                        break;
                                    case 11:
                                        event[12] = 3;
                                        event[13] = -128;
                                        event[14] = 5;
                                        event[15] = 0;
                                        break;
                                    case 12:
                                        event[12] = 3;
                                        event[13] = -128;
                                        event[14] = 5;
                                        event[15] = 0;
                                        break;
                                    case 1:
                                        event[12] = 3;
                                        event[13] = 0;
                                        event[14] = 1;
                                        event[15] = 64;
                                        m += 0;
                                        break;
                                    case 2:
                                        event[12] = 3;
                                        event[13] = 0;
                                        event[14] = 1;
                                        event[15] = 64;
                                        m += 0;
                                        break;
                                    case 3:
                                        event[12] = 3;
                                        event[13] = 0;
                                        event[14] = 1;
                                        event[15] = 64;
                                        m += 0;
                                        break;
                                    }
                                    k += 1;
                                }
                                break;
                            // Same pattern as digit 1 with event code 4.
                            case 4:
                                if(k > 11){
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop=false;
                                }
                                else{
                                switch(k) {
                                    case 4:
                                        event[12] = 4;
                                        event[13] = 0;
                                        event[14] = 1;
                                        event[15] = -32;
                                        m += 1;
                                        break;
                                    case 5:
                                        event[12] = 4;
                                        event[13] = 0;
                                        event[14] = 2;
                                        event[15] = -128;
                                        m += 1;
                                        break;
                                    case 6:
                                        event[12] = 4;
                                        event[13] = 0;
                                        event[14] = 3;
                                        event[15] = 32;
                                        m += 1;
                                        break;
                                    case 7:
                                        event[12] = 4;
                                        event[13] = 0;
                                        event[14] = 3;
                                        event[15] = -64;
                                        m += 1;
                                        break;
                                    case 8:
                                        event[12] = 4;
                                        event[13] = 0;
                                        event[14] = 4;
                                        event[15] = 96;
                                        m += 1;
                                        break;
                                    case 9:
                                        event[12] = 4;
                                        event[13] = -128;
                                        event[14] = 5;
                                        event[15] = 0;
                                        m += 1;
                                        break;
                                    case 10:
                                        event[12] = 4;
                                        event[13] = -128;
                                        event[14] = 5;
                                        event[15] = 0;
                                        break;
                                    case 11:
                                        event[12] = 4;
                                        event[13] = -128;
                                        event[14] = 5;
                                        event[15] = 0;
                                        break;
                                    case 1:
                                        event[12] = 4;
                                        event[13] = 0;
                                        event[14] = 1;
                                        event[15] = 64;
                                        m += 0;
                                        break;
                                    case 2:
                                        event[12] = 4;
                                        event[13] = 0;
                                        event[14] = 1;
                                        event[15] = 64;
                                        m += 0;
                                        break;
                                    case 3:
                                        event[12] = 4;
                                        event[13] = 0;
                                        event[14] = 1;
                                        event[15] = 64;
                                        m += 0;
                                        break;
                                }
                                    k += 1;
                                }
                                break;
                            // Same pattern as digit 1 with event code 5; this is the case traced
                            // at the switch above.
                            case 5:
                                if(k > 11){
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop=false;
                                }
                                else {
                                    switch (k) {
                                        case 4:
                                            event[12] = 5;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = -32;
                                            m += 1;
                                            break;
                                        case 5:
                                            event[12] = 5;
                                            event[13] = 0;
                                            event[14] = 2;
                                            event[15] = -128;
                                            m += 1;
                                            break;
                                        case 6:
                                            event[12] = 5;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = 32;
                                            m += 1;
                                            break;
                                        case 7:
                                            event[12] = 5;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = -64;
                                            m += 1;
                                            break;
                                        case 8:
                                            event[12] = 5;
                                            event[13] = 0;
                                            event[14] = 4;
                                            event[15] = 96;
                                            m += 1;
                                            break;
                                        case 9:
                                            event[12] = 5;
                                            event[13] = -128;
                                            event[14] = 5;
                                            event[15] = 0;
                                            m += 1;
                                            break;
                                        case 10:
                                            event[12] = 5;
                                            event[13] = -128;
                                            event[14] = 5;
                                            event[15] = 0;
                                            break;
                                        case 11:
                                            event[12] = 5;
                                            event[13] = -128;
                                            event[14] = 5;
                                            event[15] = 0;
                                            break;
                                        case 1:
                                            event[12] = 5;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 2:
                                            event[12] = 5;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 3:
                                            event[12] = 5;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;

                                    }
                                    k += 1;
                                }
                                break;
                            // Digits 6 to 9 stop after 10 packets with five increments at k = 4 to
                            // 8 and the end flag from k = 8.
                            case 6:
                                if(k > 10){
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop=false;
                                }
                                else{
                                    switch (k) {
                                        case 4:
                                            event[12] = 6;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = -32;
                                            m += 1;
                                            break;
                                        case 5:
                                            event[12] = 6;
                                            event[13] = 0;
                                            event[14] = 2;
                                            event[15] = -128;
                                            m += 1;
                                            break;
                                        case 6:
                                            event[12] = 6;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = 32;
                                            m += 1;
                                            break;
                                        case 7:
                                            event[12] = 6;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = -64;
                                            m += 1;
                                            break;
                                        case 8:
                                            event[12] = 6;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 16;
                                            m += 1;
                                            break;
                                        case 9:
                                            event[12] = 6;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 16;
                                            break;
                                        case 10:
                                            event[12] = 6;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 16;
                                            break;
                                        case 1:
                                            event[12] = 6;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 2:
                                            event[12] = 6;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 3:
                                            event[12] = 6;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                    }
                                    k += 1;
                                }
                                break;
                            case 7:
                                if(k > 10){
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop=false;
                                }
                                else{
                                    switch (k) {
                                        case 4:
                                            event[12] = 7;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = -32;
                                            m += 1;
                                            break;
                                        case 5:
                                            event[12] = 7;
                                            event[13] = 0;
                                            event[14] = 2;
                                            event[15] = -128;
                                            m += 1;
                                            break;
                                        case 6:
                                            event[12] = 7;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = 32;
                                            m += 1;
                                            break;
                                        case 7:
                                            event[12] = 7;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = -64;
                                            m += 1;
                                            break;
                                        case 8:
                                            event[12] = 7;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 16;
                                            m += 1;
                                            break;
                                        case 9:
                                            event[12] = 7;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 16;
                                            break;
                                        case 10:
                                            event[12] = 7;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 16;
                                            break;
                                        case 1:
                                            event[12] = 7;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 2:
                                            event[12] = 7;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 3:
                                            event[12] = 7;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                    }
                                    k += 1;
                                }
                                break;
                            // Same count as digits 6, 7 and 9, but the closing duration bytes
                            // differ.
                            case 8:
                                if(k > 10){
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop=false;
                                }
                                else{
                                    switch (k) {
                                        case 4:
                                            event[12] = 8;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = -32;
                                            m += 1;
                                            break;
                                        case 5:
                                            event[12] = 8;
                                            event[13] = 0;
                                            event[14] = 2;
                                            event[15] = -128;
                                            m += 1;
                                            break;
                                        case 6:
                                            event[12] = 8;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = 32;
                                            m += 1;
                                            break;
                                        case 7:
                                            event[12] = 8;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = -64;
                                            m += 1;
                                            break;
                                        case 8:
                                            event[12] = 8;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 96;
                                            m += 1;
                                            break;
                                        case 9:
                                            event[12] = 8;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 96;
                                            break;
                                        case 10:
                                            event[12] = 8;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 96;
                                            break;
                                        case 1:
                                            event[12] = 8;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 2:
                                            event[12] = 8;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 3:
                                            event[12] = 8;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                    }
                                    k += 1;
                                }
                                break;
                            case 9:
                                if(k > 10){
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop=false;
                                }
                                else{
                                    switch (k) {
                                        case 4:
                                            event[12] = 9;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = -32;
                                            m += 1;
                                            break;
                                        case 5:
                                            event[12] = 9;
                                            event[13] = 0;
                                            event[14] = 2;
                                            event[15] = -128;
                                            m += 1;
                                            break;
                                        case 6:
                                            event[12] = 9;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = 32;
                                            m += 1;
                                            break;
                                        case 7:
                                            event[12] = 9;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = -64;
                                            m += 1;
                                            break;
                                        case 8:
                                            event[12] = 9;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 16;
                                            m += 1;
                                            break;
                                        case 9:
                                            event[12] = 9;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 16;
                                            break;
                                        case 10:
                                            event[12] = 9;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = 16;
                                            break;
                                        case 1:
                                            event[12] = 9;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 2:
                                            event[12] = 9;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 3:
                                            event[12] = 9;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                    }
                                    k += 1;
                                }
                                break;
                            // Code 10, produced by '*', follows digit 1's packet count with digit
                            // 2's closing duration bytes.
                            case 10:
                                if(k > 11){
                                    int[] result = {m,k,m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop=false;
                                }
                                else {
                                    switch (k) {
                                        case 4:
                                            event[12] = 10;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = -32;
                                            m += 1;
                                            break;
                                        case 5:
                                            event[12] = 10;
                                            event[13] = 0;
                                            event[14] = 2;
                                            event[15] = -128;
                                            m += 1;
                                            break;
                                        case 6:
                                            event[12] = 10;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = 32;
                                            m += 1;
                                            break;
                                        case 7:
                                            event[12] = 10;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = -64;
                                            m += 1;
                                            break;
                                        case 8:
                                            event[12] = 10;
                                            event[13] = 0;
                                            event[14] = 4;
                                            event[15] = 96;
                                            m += 1;
                                            break;
                                        case 9:
                                            event[12] = 10;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = -80;
                                            m += 1;
                                            break;
                                        case 10:
                                            event[12] = 10;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = -80;
                                            break;
                                        case 11:
                                            event[12] = 10;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = -80;
                                            break;
                                        case 1:
                                            event[12] = 10;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 2:
                                            event[12] = 10;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 3:
                                            event[12] = 10;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                    }
                                    k += 1;
                                }
                                break;
                            // Code 11, produced by '#', has the same layout as code 10.
                            case 11:
                                if(k > 11) {
                                    int[] result = {m, k, m};
                                    k = result[0];
                                    m = result[2];
                                    rtpEvent2833Loop = false;
                                }
                                else {
                                    switch (k) {
                                        case 4:
                                            event[12] = 11;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = -32;
                                            m += 1;
                                            break;
                                        case 5:
                                            event[12] = 11;
                                            event[13] = 0;
                                            event[14] = 2;
                                            event[15] = -128;
                                            m += 1;
                                            break;
                                        case 6:
                                            event[12] = 11;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = 32;
                                            m += 1;
                                            break;
                                        case 7:
                                            event[12] = 11;
                                            event[13] = 0;
                                            event[14] = 3;
                                            event[15] = -64;
                                            m += 1;
                                            break;
                                        case 8:
                                            event[12] = 11;
                                            event[13] = 0;
                                            event[14] = 4;
                                            event[15] = 96;
                                            m += 1;
                                            break;
                                        case 9:
                                            event[12] = 11;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = -80;
                                            m += 1;
                                            break;
                                        case 10:
                                            event[12] = 11;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = -80;
                                            break;
                                        case 11:
                                            event[12] = 11;
                                            event[13] = -128;
                                            event[14] = 4;
                                            event[15] = -80;
                                            break;
                                        case 1:
                                            event[12] = 11;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 2:
                                            event[12] = 11;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                        case 3:
                                            event[12] = 11;
                                            event[13] = 0;
                                            event[14] = 1;
                                            event[15] = 64;
                                            m += 0;
                                            break;
                                    }
                                    k += 1;
                                }
                                break;
                            // Codes outside 0 to 11 only advance k; the packet below still goes
                            // out with whatever event bytes are left.
                            default:
                                k += 1;
                                break;
                        }

                        // Only sent while the loop continues, so the pass that hits a stop test
                        // sends nothing.
                        if (rtpEvent2833Loop) {
                            sendPacket(socket, eventPacket);
                        }
                    }

                    // Audio numbering resumes from m, the value carried by the final event
                    // packets.
                    seqNo = m;
                    // Clearing the command lets the next pass capture audio; continue skips the
                    // audio path for this pass.
                    setCommand(-1);
                    continue;
                }
                // Marks the start of this packet's frames for the pacing sleep below.
                frameStartTime = System.currentTimeMillis();

                payloadLength = 0;

                int i;
                // Also stops when shutdown or stopSending clears running or sets waiting
                // mid-packet; the partly filled packet is still sent below.
                for (i = 0; i < framesPerPacket && running && !waiting; i++) {
                    // The return value is not checked. The call blocks until a 10 ms frame is
                    // available, and that is what paces the loop.
                    audioRecord.read(samples, 0, samples.length);       //blocking method


                    // Low-volume devices halve the level. Otherwise a configured gain above 1
                    // amplifies it.
                    if (lowVolumeDevice) {
                        AudioPlayerThread.applyGain(samples, 0.5);
                    }
                    else if(SIPProvider.getConfig().terVoiceGain > 1){
                       AudioPlayerThread.applyGain(samples,SIPProvider.getConfig().terVoiceGain);
                    }


                    // Echo cancellation runs on the gain-adjusted samples, before they are encoded
                    // or replaced.
                    canceller.cancelEchoDataPJ(samples, 1);

                    // A ringback frame takes the place of the microphone frame. The read above
                    // still happens, so the loop keeps its 10 ms-per-frame pace.
                    boolean ok = provider.playRingback;

                    if (ok && ringbackTone != null) {
                        // Ten bytes is one G.729 frame of 10 ms, matching both the .g729 assets
                        // and the encoder's full-frame size.
                        int frameLenEncoded = 10; //length of 1 encoded frames
                        System.arraycopy(ringbackTone, ringbackOffset, packetBuffer, payloadOffset + payloadLength, frameLenEncoded);
                        // Wrap rule. For a 1000-byte asset, offsets 0 to 980 advance by 10; the
                        // frame at 990 is sent and the offset returns to 0, so the tone loops
                        // without a gap.
                        if (ringbackOffset < ringbackLength - frameLenEncoded) {
                            ringbackOffset += frameLenEncoded;
                        } else {
                            ringbackOffset = 0;
                        }
                        payloadLength += frameLenEncoded;
                        continue;
                    }

                    ok = provider.onHold;

                    // hold music is also sent while the signing check fails
                    if ((ok && holdMusic != null) || provider.isValidSigning(provider.getCallHandler()) == 0) {
                        int frameLenEncoded = 10; //length of 1 encoded frames
                        // Same 10-byte frames and wrap rule as ringback, but over holdMusicLength.
                        System.arraycopy(holdMusic, holdMusicOffset, packetBuffer, payloadOffset + payloadLength, frameLenEncoded);
                        if (holdMusicOffset < holdMusicLength - frameLenEncoded) {
                            holdMusicOffset += frameLenEncoded;
                        } else {
                            holdMusicOffset = 0;
                        }
                        payloadLength += frameLenEncoded;
                        continue;
                    }

                    // The encoder writes straight into packetBuffer after the frames already
                    // placed and returns how many bytes it wrote.
                    int encodedLength =  audioInterface.encode(samples,packetBuffer,payloadOffset + payloadLength);     //encoder ;
                    // A return of 10 is a full frame, and the loop moves to the next frame. A
                    // return of 2 or 0 ends the packet after this frame. Any other size throws,
                    // and the outer catch drops the packet.
                    if(encodedLength != 0){
                        if(encodedLength==2){
                            payloadLength += 2;
                        }else{
                            if(encodedLength!=10) {
                                throw new RuntimeException("Unknown value returned by AudioInterface.encode");
                            }else{
                                payloadLength += 10;
                                continue;
                            }
                        }
                    }
                    // The break skips the for statement's own i++, so this increment keeps i equal
                    // to the frames consumed. For example, with 3 frames per packet and the second
                    // encoding to 2 bytes: i = 2, payload is 12 bytes, and the timestamp grows by
                    // 160.
                    i++;
                    break;
                }
                frameEndTime = System.currentTimeMillis();

                long loopTime = frameEndTime - frameStartTime;
                // One packet interval minus 5 ms of slack. With 2 frames it is 15 ms, so a loop
                // that took 4 ms sleeps 11 ms. When the reads already took the full interval, no
                // sleep happens.
                int sleepTime = 10 * framesPerPacket - 5;

                if (loopTime < sleepTime) {
                    try {
                        Thread.sleep(sleepTime - (frameEndTime - frameStartTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Counts frame bytes only, before the trailing sequence bytes and any padding are
                // added.
                SIPProvider.sentPayloadBytes += payloadLength;

                if (byteSaverEnabled) {
                    // Low byte first, then high, right after the payload. They are counted in
                    // payloadLength so the send length includes them.
                    packetBuffer[rtpHeaderLength + payloadLength] = (byte) (seqNo & 0xFF);
                    packetBuffer[rtpHeaderLength + payloadLength + 1] = (byte) ((seqNo >> 8) & 0xFF);
                    payloadLength += 2;     // adding 2 more bytes for seqNo at the end.
                }
                else { // standard RTP header: sequence number and timestamp
                    // Big-endian as RTP specifies. Only bytes 2 to 7 change from packet to packet;
                    // the rest of the header keeps the values written at start.
                    packetBuffer[2] = (byte) ((seqNo >> 8) & 0xFF);
                    packetBuffer[3] = (byte) (seqNo & 0xFF);
                    packetBuffer[4] = (byte) ((timestamp >> 24) & 0xFF);
                    packetBuffer[5] = (byte) ((timestamp >> 16) & 0xFF);
                    packetBuffer[6] = (byte) ((timestamp >> 8) & 0xFF);
                    packetBuffer[7] = (byte) (timestamp & 0xFF);
                }
                // Advances for every packet, muted ones included. Only its low 16 bits are
                // written, so the value on the wire wraps at 65536.
                seqNo++;

                // timestamp advances by 80 samples for each encoded frame
                timestamp += i * 80;

                // Refreshes the on-screen duration only while a call is timed: on every
                // seqThreshold-th sequence number, or once more than 500 ms have passed since the
                // last refresh.
                if (lastActivityTime > 0 && (seqNo % seqThreshold == 0 || System.currentTimeMillis() - lastLogTime > 500)) {

                    lastLogTime = System.currentTimeMillis();

                    // No text is shown during the first 500 ms after markActivity.
                    if (lastLogTime - sessionStartTime > 500) {
                        // The divisor defaults to 60. durationBase replaces it when it parses as
                        // an integer, and parse errors keep 60.
                        int base = 60;

                        if (!SIPProvider.durationBase.isEmpty()) {
                            try {
                                base = Integer.parseInt(SIPProvider.durationBase.toString().trim());
                            } catch (Exception ex) {
                            }
                        }

                        timeText.setLength(0);

                        // Scales real time by 60 / base. Base 60 shows real time, and base 30
                        // makes the displayed clock run twice as fast: 90000 ms shows as 180000.
                        elapsedTime = (long) ((lastLogTime - sessionStartTime) * (60.0 / base));

                        // Hours appear unpadded and only above one hour; minutes and seconds are
                        // always two digits. 3725000 ms gives "1:02:05", 125000 gives "02:05", and
                        // 45000 gives "00:45".
                        if (elapsedTime > 3600000) {    // hours
                            timeText.append(elapsedTime / 3600000);
                            timeText.append(':');
                            elapsedTime -= (elapsedTime / 3600000) * 3600000;
                        }
                        if (elapsedTime > 60000) {
                            if (elapsedTime / 60000 < 10) {
                                timeText.append('0');
                            }
                            timeText.append(elapsedTime / 60000);
                            timeText.append(':');
                            elapsedTime -= (elapsedTime / 60000) * 60000;
                        }
                        else {
                            timeText.append("00:");
                        }
                        if (elapsedTime / 1000 < 10) {
                            timeText.append('0');
                        }
                        timeText.append(elapsedTime / 1000);

                        // Called on this audio thread, not the UI thread.
                        provider.getCallHandler().showDuration(timeText.toString());
                    }
                }


                // While muted, the zero packet matches the length the audio packet would have had,
                // and none of the reshaping, masking, duplicate or filler steps below run.
                if (paused) {
                    pausePacket.setLength(payloadOffset + payloadLength);
                    sendPacket(socket, pausePacket);
                }
                else {
                    // Header plus payload, including the two trailing sequence bytes in byte-saver
                    // mode.
                    int packetLen = payloadOffset + payloadLength;

                    // Drops the final byte. In the byte-saver layout that byte is the high byte of
                    // the trailing sequence number, so only its low byte goes out.
                    if(SIPProvider.getConfig().useOneByteSequence != 0){
                        packetLen -= 1;
                    }

                    // Shifts the packet right by one (arraycopy handles the overlap) and copies
                    // the new byte 2 to byte 0. It stores the old length minus 2 in byte 2, moves
                    // the last two bytes to a random later position and ends the packet after
                    // them. With packetLen 22: the length becomes 23 and byte 2 is 20. The last
                    // two bytes go to 23 + nextInt() % 467, for example 33 and 34. Byte 21 is
                    // zeroed and 35 bytes are sent, with whatever the buffer already held in
                    // between.
                    if (SIPProvider.getConfig().randomOutgoingPacket) {
                        System.arraycopy(packetBuffer, 0, packetBuffer, 1, packetLen);
                        packetBuffer[0] = packetBuffer[2];
                        packetBuffer[2] = (byte) (packetLen - 2 & 0xFF);
                        // Accounting for the change we did.
                        packetLen++;
                        int delta = packetLen - 2;
                        int padPos = packetLen + (RandomUtils.nextInt() % (490 - packetLen));
                        packetBuffer[padPos++] = packetBuffer[delta++];
                        packetBuffer[padPos++] = packetBuffer[delta++];
                        packetBuffer[packetBuffer[2] + 1] = 0;
                        packetLen = padPos;
                    }
                    else if (SIPProvider.getConfig().duplicateOutgoingPacket!=0) {
                        SIPProvider.getConfig();
                    }

                    // Byte 0 becomes a random mask from 0 to 254 when a header length is
                    // configured, and every later byte up to packetLen is XORed with it in place.
                    // Byte 0 alone is enough to reverse the mask. With no header, the existing
                    // byte 0 serves as the mask.
                    if (SIPProvider.getConfig().useXorRTP != 0) {
                        if (rtpHeaderLength > 0) {
                            packetBuffer[0] = (byte) (Math.random() * 255);                      //XOR mask
                        }
                        for (int x = 1; x < packetLen; x++) {
                            packetBuffer[x] = (byte) ((packetBuffer[x] ^ packetBuffer[0]) & 0xFF);
                        }
                    }

                    // The length must be set before each send because dataPacket spans the whole
                    // 1500-byte buffer.
                    dataPacket.setLength(packetLen);
                    sendPacket(socket, dataPacket);

                    // Each copy is the same packet followed by 2 + nextInt() % 3 bytes counting up
                    // to 255; with a size of 3 they are 253, 254, 255. The size is drawn again
                    // while the packet's last byte equals 255 - size, so the rising run never
                    // starts inside the packet itself. If mute starts during the loop, pause
                    // packets are sent instead.
                    if (duplicateCount != 0) {
                        for (int copy = 0; copy < duplicateCount; copy++) {
                            if (paused) {
                                sendPacket(socket, pausePacket);
                                continue;
                            }
                            int size = (2 + (RandomUtils.nextInt() % 3));
                            byte lastByte = packetBuffer[packetLen - 1];
                            while (255 - size == (lastByte & 0xFF)) {
                                size = (2 + (RandomUtils.nextInt() % 3));
                            }
                            // The padding is written into packetBuffer past packetLen. Each copy
                            // overwrites the previous copy's padding, and the next packet is laid
                            // out from the header again.
                            dataPacket.setLength(packetLen + size);
                            int padPos = packetLen + size;
                            int padVal = 0;
                            while (--padPos >= packetLen) {
                                packetBuffer[padPos] = (byte) (255 - padVal);
                                padVal++;
                            }
                            sendPacket(socket, dataPacket);
                        }
                    }

                    // Filler step: when nextInt() % 10 is below 2, a packet of random bytes sized
                    // sendDummyBigFrame + nextInt() % 200 follows the audio and its copies. It
                    // goes through the same transport choice in sendPacket.
                    if (SIPProvider.getConfig().sendDummyBigFrame != 0) {
                        if (RandomUtils.nextInt() % 10 < 2) {
                            int dumAmt = SIPProvider.getConfig().sendDummyBigFrame + RandomUtils.nextInt() % 200;
                            ByteArray temp = new ByteArray(dumAmt);
                            for (int x = 0; x < dumAmt; x++) {
                                temp.appendByte(RandomUtils.nextInt());
                            }
                            // setData moves dummyPacket onto a fresh array each time, so
                            // pauseBuffer keeps its zeros.
                            dummyPacket.setData(temp.arr);
                            dummyPacket.setLength(dumAmt);
                            sendPacket(socket, dummyPacket);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure during the pass, including the encoder's RuntimeException, ends up
                // here; the loop then starts the next pass.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops the thread and waits for it to exit, then releases the recorder and echo canceller
     * from the calling thread, after join guarantees run no longer uses them. The method returns
     * early once a bypass sender exists, so the TCP pool is reset only when no bypass sender was
     * created.
     */
    public final void shutdown() {
        if (running) {
            running = false;

            try {
                // The interrupt wakes the thread from lock.wait or Thread.sleep so it sees running
                // is false. join then blocks until run has returned.
                interrupt();
                join();
            }catch(Exception ex){

            }

            try{
                // If the thread was parked, the recorder is already null; the resulting exception
                // is ignored.
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }catch(Exception ex){
            }

            //release aec
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (null != echoCanceler) {
                    echoCanceler.release();
                    echoCanceler = null;
                }
            }

            //close social bypass
            if (SIPProvider.getConfig().enableSocialBypass == 1) {
                if(bypassTransport != null) {
                    bypassTransport.stopAll();
                    // This return skips the TCP reset below.
                    return;
                }
            }
            if (SIPProvider.tcpAvailable && SIPProvider.getConfig().useTCPforRTP) {
                if(tcpTransport != null) {
                    tcpTransport.reset();
                }
            }
        }
    }

    /**
     * Starts the call timer. Duration updates begin once lastActivityTime is non-zero and more
     * than 500 ms have passed.
     */
    public void markActivity() {
        sessionStartTime = System.currentTimeMillis();
        lastActivityTime = sessionStartTime;
    }

    /**
     * Stops duration updates without parking the thread or changing the timer's start.
     */
    public void clearActivity(){
        lastActivityTime = 0;
    }

    /**
     * '*' and '#' map to event codes 10 and 11, and digits to 0 to 9. Run picks the code up at its
     * next loop pass, after the current packet is finished. Any other character gives value - '0',
     * which no event case matches.
     */
    public final void sendDtmf(char value) {
        if (value == '*') {
            setCommand(10);
        }
        else if (value == '#') {
            setCommand(11);
        }
        else {
            setCommand(value - '0');
        }
    }

    /**
     * Picks one transport in fixed priority: the TLS channel when TCP is unavailable, then the TCP
     * pool, then the social-bypass sender, then the UDP socket. When media is inactive it waits 10
     * ms and parks the sender through stopSending instead, dropping the packet.
     */
    private void sendPacket(DatagramSocket socket, DatagramPacket packet) throws IOException {

        if (!SIPProvider.mediaActive) {
            try{
                Thread.sleep(10);
            }catch(Exception ex){
                ex.printStackTrace();
            }
            stopSending();
            return;
        }

        // The TLS path is taken only when the TCP flag is off, so with both configured and TCP
        // available, the TCP pool wins.
        if (SIPProvider.getConfig().useTLSforRTP && provider.tlsChannel != null && !SIPProvider.tcpAvailable) {
            try {
                provider.tlsChannel.write(packet.getData(), 0, packet.getLength());
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
        else if (SIPProvider.getConfig().useTCPforRTP && SIPProvider.tcpAvailable) {
            try{
                // A success resets the failure streak and a failure extends it. Either way the
                // attempt is counted.
                tcpTransport.send(packet);
                errorCount = 0;
            }catch(Exception ex){
                ex.printStackTrace();
                errorCount++;
            }
            sentCount++;
        }
        else if (SIPProvider.getConfig().enableSocialBypass == 1) {
            // Only this path notifies the provider that a media packet was sent.
            bypassTransport.sendPacket(packet);
            provider.onMediaPacketSent();
        }
        else if(socket != null) {
            // With a null socket and no other transport selected, the packet is silently dropped.
            socket.send(packet);
        }
    }

    /**
     * Synchronized on this object, the same monitor startSending holds. startSending releases it
     * during wait(5), so run's setCommand right after waking does not stall.
     */
    private synchronized void setCommand(int cmd) {
        command = cmd;
    }

    /**
     * Read by run once per pass and once per DTMF packet.
     */
    private synchronized int getCommand() {
        return command;
    }

    /**
     * Reads the whole asset with one read call, sized from available(). On IOException it returns
     * null and leaves ringbackLength unchanged.
     */
    private byte[] loadRingbackTone() {
        byte[] rbt = null;
        InputStream is = null;
        try {
            is = provider.getContext().getAssets().open("rbt.g729");
            ringbackLength = is.available();
            rbt = new byte[ringbackLength];
            is.read(rbt);
            is.close();

        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return rbt;
    }

    /**
     * Same loading scheme as loadRingbackTone, for the hold-music asset and holdMusicLength.
     */
    private byte[] loadHoldMusic() {
        byte[] holdMusic = null;
        InputStream is;
        try {
            is = provider.getContext().getAssets().open("hold_music.g729");
            holdMusicLength = is.available();
            holdMusic = new byte[holdMusicLength];
            is.read(holdMusic);
            is.close();

        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return holdMusic;
    }

    /**
     * Takes effect at the next packet. Sequence and timestamp keep advancing while muted, so audio
     * resumes with continuous numbering.
     */
    public final void startMute() {
        paused = true;
    }

    /**
     * Clears the flag; the next packet carries real audio again, and so do any duplicates still
     * being sent in the current loop.
     */
    public final void stopMute() {
        paused = false;
    }
}
