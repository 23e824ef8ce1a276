package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.TestHost.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.media.MediaDataSender;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;

/** Calls whose audio the switch's config puts on TCP or on TLS records instead of UDP. */
@RunWith(RobolectricTestRunner.class)
public class MediaChannelTest {
    private TestHost host;
    private SIPProvider tcpCall;

    @After
    public void tearDown() {
        if (tcpCall != null) {
            // Media started directly by a test is stopped here, because no call ends it.
            tcpCall.stopMedia();
        }
        host.stop();
    }

    /** The start with the config asking for that media channel, and a call to the echo number until audio went both ways. */
    private SIPProvider echoCallWith(String setting) throws Exception {
        host = new TestHost();
        host.switchServer.setConfig(setting, "1");
        host.useAccount("8801711000001", "secret", 12.5);
        TestHost.startRegistered();
        // The counters are static and are zeroed so that only this call's audio counts.
        SIPProvider.sentPayloadBytes = SIPProvider.receivedAudioBytes = 0;
        TestHost.command("startcall", host.switchServer.echoNumber);
        waitUntil(() -> SIPProvider.sentPayloadBytes > 0 && SIPProvider.receivedAudioBytes > 0);
        return TestHost.runningDialerService().sipProvider;
    }

    @Test
    public void withTcpMediaAnEchoCallCarriesAudioBothWaysOverTcp() throws Exception {
        echoCallWith("useTCPforRTP");
        assertTrue(SIPProvider.tcpAvailable);
    }

    @Test
    public void withTlsMediaAnEchoCallCarriesAudioBothWaysOverTlsRecords() throws Exception {
        assertFalse(echoCallWith("useTLSforRTP").tlsChannel.isClosed());
    }

    @Test
    public void aTlsReceiveErrorReconnectsTheSecondarySocketToTheSecondaryTarget() throws Exception {
        SIPProvider provider = echoCallWith("useTLSforRTP");
        try (ServerSocket secondary = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            secondary.setSoTimeout(10000);
            // With the secondary mode and a local target set, a receive error must make the app
            // connect there.
            provider.secondaryTlsMode = 1;
            SIPProvider.secondaryTlsTarget = secondary.getLocalSocketAddress();
            provider.mediaTlsSocket.close(); // the connection fails under the receiver
            // This passes only if the app connects to the secondary server within the 10 s
            // timeout.
            secondary.accept().close();
        } finally {
            SIPProvider.secondaryTlsTarget = null;
        }
    }

    /** The start with TCP media and a call whose media server is the test's: the connection the app opens to it. */
    private Socket tcpCallServedBy(ServerSocket server, String... settings) throws Exception {
        host = new TestHost();
        host.switchServer.setConfig("useTCPforRTP", "1");
        for (String setting : settings) {
            host.switchServer.setConfig(setting, "1");
        }
        host.useAccount("8801711000001", "secret", 12.5);
        TestHost.startRegistered();
        tcpCall = TestHost.runningDialerService().sipProvider;
        // These fields are set by hand so that startMedia connects to the test's server instead of
        // a call's.
        tcpCall.mediaSocket = new DatagramSocket();
        tcpCall.mediaAddress = tcpCall.mediaServerAddress = server.getLocalSocketAddress();
        SIPProvider.receivedAudioBytes = 0;
        tcpCall.startMedia();
        server.setSoTimeout(10000);
        Socket media = server.accept();
        // Without Nagle's delay, the two writes of a split frame go out as separate segments.
        media.setTcpNoDelay(true);
        return media;
    }

    /** A packet framed as on TCP media, [u16 length][packet]; split, the length's second byte comes 30 ms later. */
    private static void send(Socket media, byte[] packet, boolean split) throws Exception {
        byte[] frame = new byte[packet.length + 2];
        // The length is big-endian, for example 52 → 0x00, 0x34.
        frame[0] = (byte) (packet.length >> 8);
        frame[1] = (byte) packet.length;
        System.arraycopy(packet, 0, frame, 2, packet.length);
        media.getOutputStream().write(frame, 0, split ? 1 : frame.length);
        if (split) {
            Thread.sleep(30);
            media.getOutputStream().write(frame, 1, frame.length - 1);
        }
    }

    @Test
    public void tcpMediaFramesWhoseLengthArrivesInTwoSegmentsArePlayed() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket media = tcpCallServedBy(server)) {
            for (int seq = 10; seq < 20; seq++) {
                // 52 bytes are a 12-byte RTP header plus 40 bytes of payload, which is 10 bytes
                // for each of the 4 frames.
                byte[] packet = new byte[52]; // RTP, PT 18, 4 frames
                Arrays.fill(packet, (byte) 0x55);
                System.arraycopy(new byte[]{(byte) 0x80, 18, 0, (byte) seq, 127, 127, 127, 127, 25, 46, 32, 77}, 0, packet, 0, 12);
                send(media, packet, true);
            }
            waitUntil(() -> SIPProvider.receivedAudioBytes >= 200);
        }
    }

    @Test
    public void whenTheMediaServerClosesTheTcpConnectionItsReceiverEnds() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tcpCallServedBy(server).close();
        }
        // Only threads that did not exist before the test count, so other tests' receivers are
        // ignored.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("ReceiverThreadTCP")));
    }

    @Test
    public void aBundledDatagramWhoseLengthByteRunsPastItsEndLeavesTheTcpMediaPlaying() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket media = tcpCallServedBy(server, "randomOutgoingPacket")) {
            for (int seq = 0; seq <= 10; seq++) {
                // [length][4 frames][seq lo][seq hi][0 = end], bytes 0 and 2 swapped as the switch sends them
                byte[] packet = new byte[44];
                Arrays.fill(packet, 0, 41, (byte) 0x55);
                // A length of 200 exceeds the 44-byte datagram. That datagram must be dropped and
                // the following ten still played.
                packet[2] = (byte) (seq == 0 ? 200 : 42); // the first one's runs past the datagram
                packet[3] = packet[41] = (byte) seq;
                send(media, packet, false);
            }
            waitUntil(() -> SIPProvider.receivedAudioBytes >= 200);
        }
    }

    @Test
    public void aByteSaverDatagramThatIsOnlyItsDuplicateMarkerLeavesTheTcpMediaPlaying() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket media = tcpCallServedBy(server, "byteSaver", "duplicateOutgoingPacket")) {
            // This datagram has three bytes and nothing left after the marker. The receiver must
            // skip it and play the ten that follow.
            send(media, new byte[]{(byte) 0xfd, (byte) 0xfe, (byte) 0xff}, false); // nothing left once the marker is stripped
            for (int seq = 10; seq < 20; seq++) {
                byte[] packet = new byte[42]; // [4 frames][seq lo][seq hi]
                Arrays.fill(packet, (byte) 0x55);
                packet[40] = (byte) seq;
                packet[41] = 0;
                send(media, packet, false);
            }
            waitUntil(() -> SIPProvider.receivedAudioBytes >= 200);
        }
    }

    @Test
    public void sendingRestartedAsTheSenderIsAboutToStopItselfDoesNotHang() throws Exception {
        SIPProvider provider = echoCallWith("useTLSforRTP");
        MediaDataSender sender = provider.rtpSender;
        // With media inactive, the sender stops itself after its next packet. The test waits until
        // it is blocked there.
        SIPProvider.mediaActive = false; // media going down: the sender stops itself after its next packet
        waitUntil(() -> sender.getState() == Thread.State.WAITING);
        sender.startSending();
        sender.stopSending(); // the TLS receiver's reconnect: stop, then start again
        Thread restart = new Thread(sender::startSending);
        restart.start();
        // If the thread is still alive after 3 s, startSending is blocked.
        restart.join(3000);
        boolean hung = restart.isAlive();
        if (hung) {
            // Dropping the sender keeps tearDown's stop from blocking on the same sender.
            provider.rtpSender = null; // the stop at the end would hang too
        }
        assertFalse(hung);
    }
}
