package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.Random;

/**
 * The signalling engine: fetches the operator's config, registers with the switch and carries
 * signup, rate, SMS, IM, presence and call signalling over the scrambled switch link.
 */
public final class SIPProvider {

    // The operator's config; filled from the config service when the provider starts
    private static final StunInfo config = new StunInfo();
    private static volatile String version = "";
    private static final Random random = new Random();

    public static volatile boolean registered;
    public static volatile boolean presencePublished;
    public static volatile boolean isConnected;
    public static volatile String balance = "";
    public static volatile String currency = "";
    // seconds billed as one minute; empty until the switch tells
    public static final ByteArray durationBase = new ByteArray(8);
    public static boolean smsSignupEnabled;

    public static StunInfo getConfig() {
        return config;
    }

    /** The version of the config the server sent. */
    public static String getVersion() {
        return version;
    }

    public static void appendRandomDigits(ByteArray target) {
        for (int i = 0; i < 8; i++) {
            target.appendByte('0' + random.nextInt(10));
        }
    }

    // Media state, read and set by the media classes
    public static volatile boolean callInProgress;
    public static volatile boolean mediaActive;
    public static volatile boolean tcpAvailable;
    public static volatile boolean tlsMediaDisabled;
    public static volatile long sentPayloadBytes;
    public static volatile long receivedAudioBytes;
    public static com.elvalio.itelmobiledialer.network.FakeTlsSocket secondaryTlsSocket;
    public static java.net.SocketAddress secondaryTlsTarget;
    public static final java.util.List<java.net.SocketAddress> socialBypassAddresses =
            new java.util.concurrent.CopyOnWriteArrayList<java.net.SocketAddress>();

    public volatile boolean playingRingback;
    public volatile boolean playRingback;
    public volatile boolean onHold;
    public volatile boolean audioPaused;
    public com.elvalio.itelmobiledialer.network.FakeTlsSocket mediaTlsSocket;
    public com.elvalio.itelmobiledialer.network.FakeTlsSocket tlsChannel;
    public java.net.DatagramSocket mediaSocket;
    public volatile java.net.SocketAddress mediaAddress;
    public volatile java.net.SocketAddress mediaServerAddress;
    public com.elvalio.itelmobiledialer.media.RtpSession rtpSession;
    public com.elvalio.itelmobiledialer.media.MediaDataSender rtpSender;
    public int secondaryTlsMode;
    public int dtmfPayloadType = 101;

    /** The far end's media address changed (learnt from its packets): send there from now on. */
    public void setRemoteMediaAddress(java.net.SocketAddress address) {
        mediaAddress = address;
        if (rtpSender != null) {
            rtpSender.updateRemoteAddress();
        }
    }

    /** A media packet went out over the social bypass sockets; the sender counts its bytes itself. */
    public void onMediaPacketSent() {
    }

    /**
     * Starts a call's audio both ways. mediaSocket must be bound and mediaAddress set (the far
     * end's relay); with TLS or TCP media, mediaServerAddress too.
     */
    public void startMedia() {
        StunInfo config = getConfig();
        callInProgress = true;
        mediaActive = true;
        tcpAvailable = config.useTCPforRTP && mediaServerAddress != null;
        if (config.useTLSforRTP && !tlsMediaDisabled && mediaServerAddress != null
                && (mediaTlsSocket == null || mediaTlsSocket.isClosed())) {
            mediaTlsSocket = new com.elvalio.itelmobiledialer.network.FakeTlsSocket();
            try {
                mediaTlsSocket.connect(mediaServerAddress);
                mediaTlsSocket.setReadTimeout(5000);
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        tlsChannel = config.useTLSforRTP && !tlsMediaDisabled ? mediaTlsSocket : null;

        if (rtpSession == null) {
            rtpSession = new com.elvalio.itelmobiledialer.media.RtpSession(this);
        }
        rtpSession.startReceiving();
        if (rtpSender == null) {
            rtpSender = new com.elvalio.itelmobiledialer.media.MediaDataSender(this);
            // its thread builds the packets before it waits for startSending()
            while (rtpSender.getState() != Thread.State.WAITING) {
                Thread.yield();
            }
        }
        rtpSender.startSending();
        rtpSender.updateRemoteAddress();
    }

    /** Stops and releases the call's audio; startMedia() starts the next call's. */
    public void stopMedia() {
        callInProgress = false;
        if (rtpSender != null) {
            rtpSender.stopSending();
            rtpSender.shutdown();
            rtpSender = null;
        }
        if (rtpSession != null) {
            rtpSession.stopReceiving();
            rtpSession.release();
            rtpSession = null;
        }
        mediaActive = false;
        tcpAvailable = false;
        tlsChannel = null;
        try {
            if (mediaTlsSocket != null && !mediaTlsSocket.isClosed()) {
                mediaTlsSocket.close();
            }
            if (secondaryTlsSocket != null && !secondaryTlsSocket.isClosed()) {
                secondaryTlsSocket.close();
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
    // End of the media state
}
