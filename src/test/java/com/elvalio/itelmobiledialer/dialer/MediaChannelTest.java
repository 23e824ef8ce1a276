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

/** Calls whose audio the switch's config puts on TCP or on TLS records instead of UDP. */
@RunWith(RobolectricTestRunner.class)
public class MediaChannelTest {
    private TestHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    /** The start with the config asking for that media channel, and a call to the echo number until audio went both ways. */
    private SIPProvider echoCallWith(String setting) throws Exception {
        host = new TestHost();
        host.switchServer.setConfig(setting, "1");
        host.useAccount("8801711000001", "secret", 12.5);
        TestHost.startRegistered();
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
    public void sendingRestartedAsTheSenderIsAboutToStopItselfDoesNotHang() throws Exception {
        SIPProvider provider = echoCallWith("useTLSforRTP");
        MediaDataSender sender = provider.rtpSender;
        SIPProvider.mediaActive = false; // media going down: the sender stops itself after its next packet
        waitUntil(() -> sender.getState() == Thread.State.WAITING);
        sender.startSending();
        sender.stopSending(); // the TLS receiver's reconnect: stop, then start again
        Thread restart = new Thread(sender::startSending);
        restart.start();
        restart.join(3000);
        boolean hung = restart.isAlive();
        if (hung) {
            provider.rtpSender = null; // the stop at the end would hang too
        }
        assertFalse(hung);
    }
}
