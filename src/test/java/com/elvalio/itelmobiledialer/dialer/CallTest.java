package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.StartApp;
import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SwitchPeer;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Each test starts with account A registered on the test switch and B known to the switch, so that
 * B can act as a second phone calling A.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static final String A = "8801711000001";
    private static final String B = "8801711000002";
    private TestHost host;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.useAccount(A, "secret", 12.5);
        host.accounts.add(B, "pwB", 5, "USD");
        root = TestHost.startRegistered();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private CallFrameGUIActivity callScreen() {
        // The call screen is started asynchronously, so this waits until some activity start is
        // queued before following the chain from root.
        waitUntil(() -> shadowOf(TestHost.app()).peekNextStartedActivity() != null);
        return (CallFrameGUIActivity) StartApp.followStarts(root);
    }

    private static Cursor lastCall() {
        Cursor log = MessageStore.getInstance(TestHost.app()).getAllCallLogs(1);
        log.moveToFirst();
        return log;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private SwitchPeer peerB() throws Exception {
        return SwitchPeer.registered(host, B, "pwB");
    }

    @Test
    public void aCallFromTheDialPadToTheEchoNumberCarriesAudioMuteAndDtmfUntilHungUp() {
        ITelMobileDialerGUI dialPad = (ITelMobileDialerGUI) root.getCurrentActivity();
        dialPad.setNumber(host.switchServer.echoNumber);
        dialPad.findViewById(R.id.call_button).performClick();
        CallFrameGUIActivity call = callScreen();
        waitUntil(() -> ((TextView) call.findViewById(R.id.call_state)).getText().toString().equals("Connected"));
        // Audio must have gone both ways, sent and received, before the duration field is checked.
        waitUntil(() -> SIPProvider.sentPayloadBytes > 0 && SIPProvider.receivedAudioBytes > 0);
        waitUntil(() -> ((TextView) call.findViewById(R.id.call_duration)).getText().length() > 0);

        // Row 1, column 1 is keypad index 4. Under the layout used in DialerStartTest (digit - 1 =
        // index) that is the digit 5.
        ViewGroup keypad = call.findViewById(R.id.dtmf_keypad);
        ((ViewGroup) keypad.getChildAt(1)).getChildAt(1).performClick();
        // One key press should reach the echo as at least 10 DTMF packets.
        waitUntil(() -> host.switchServer.echoDtmfPackets >= 10);
        call.findViewById(R.id.mute_button).performClick();
        // After muting, the echo must see packets that carry silence.
        waitUntil(() -> host.switchServer.echoSilentPackets > 0);

        call.findViewById(R.id.end_button).performClick();
        waitUntil(call::isFinishing);
        try (Cursor log = lastCall()) {
            assertEquals(host.switchServer.echoNumber, log.getString(log.getColumnIndexOrThrow("number")));
            // 0 is the type an outgoing call is logged with. The other tests expect 1 for an
            // answered incoming call and 2 for a missed one.
            assertEquals(0, log.getInt(log.getColumnIndexOrThrow("type")));
        }
    }

    @Test
    public void aCallTheSwitchRefusesEndsItsScreenThoughTheScreenComesUpAfterTheEnd() {
        // The switch refuses this call, and that can happen before the screen is up, so the test
        // waits for the log entry first.
        TestHost.command("startcall", "01755123402");
        waitUntil(() -> {
            try (Cursor log = lastCall()) {
                return log.getCount() > 0 && log.getString(log.getColumnIndexOrThrow("number")).equals("01755123402");
            }
        });
        CallFrameGUIActivity call = callScreen();
        // A screen that appears only after the end must still show the end and close itself.
        assertEquals("Call ended", ((TextView) call.findViewById(R.id.call_state)).getText().toString());
        assertTrue(call.isFinishing());
    }

    @Test
    public void anIncomingCallAcceptedFromItsNotificationCarriesAudioAndIsLogged() throws Exception {
        // B's media goes to this local UDP socket, whose port B offers in its invite.
        try (SwitchPeer b = peerB(); DatagramSocket media = new DatagramSocket()) {
            b.invite(A, media.getLocalPort());
            CallFrameGUIActivity call = callScreen();
            assertNotNull(shadowOf(notifications()).getNotification(40006));
            // Accepting arrives as a new intent on the running call screen, carrying the
            // incoming-call extra set to "accept".
            call.onNewIntent(new Intent(TestHost.app(), CallFrameGUIActivity.class)
                    .putExtra("app.intent.incoming_call", "accept"));
            TestHost.idle();
            // The 200 OK has to carry an X-Media header. Its Call-ID is reused for the ACK and the
            // BYE.
            String ok = b.receive("SIP/2.0 200", "X-Media:");
            b.send(b.request("ACK", A, SwitchPeer.header(ok, "Call-ID"), "", ""));
            media.setSoTimeout(5000);
            // This blocks until the app sends B one media packet, and throws
            // SocketTimeoutException after 5 s.
            media.receive(new DatagramPacket(new byte[2048], 2048));
            b.send(b.request("BYE", A, SwitchPeer.header(ok, "Call-ID"), "", ""));
            waitUntil(call::isFinishing);
            try (Cursor log = lastCall()) {
                assertEquals(1, log.getInt(log.getColumnIndexOrThrow("type")));
            }
        }
    }

    @Test
    public void anUnansweredIncomingCallIsMissedAndARejectedOneEndsBothSides() throws Exception {
        try (SwitchPeer b = peerB(); DatagramSocket media = new DatagramSocket()) {
            String callId = b.invite(A, media.getLocalPort());
            CallFrameGUIActivity call = callScreen();
            // A BYE before answering leaves the call logged as missed (type 2), with a
            // notification.
            b.send(b.request("BYE", A, callId, "", ""));
            waitUntil(call::isFinishing);
            try (Cursor log = lastCall()) {
                assertEquals(2, log.getInt(log.getColumnIndexOrThrow("type")));
            }
            assertNotNull(shadowOf(notifications()).getNotification(10003));

            b.invite(A, media.getLocalPort());
            CallFrameGUIActivity second = callScreen();
            // Ending an unanswered incoming call rejects it, and the switch side has to receive a
            // 486.
            second.findViewById(R.id.end_button).performClick();
            TestHost.idle();
            assertNotNull(b.receive("SIP/2.0 486"));
            waitUntil(second::isFinishing);
        }
    }

    @Test
    public void aNumberDialledInThePhonesDialerIsOfferedAndCalledNormallyWhenChosen() {
        java.util.List<String> passedOn = new java.util.ArrayList<>();
        android.content.BroadcastReceiver phone = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This records the result data the number arrives with here. Null means an earlier
                // receiver cleared it and so took the call over.
                passedOn.add(getResultData());
            }
        };
        Intent dialled = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "01711000009");
        // This is an ordered broadcast with "phone" as the final receiver, so "phone" sees
        // whatever result data the app left.
        TestHost.app().sendOrderedBroadcast(dialled, null, phone, null, Activity.RESULT_OK, "01711000009", null);
        TestHost.idle();
        // The app asks first. The negative button chooses an ordinary phone call.
        assertTrue(StartApp.followStarts(root) instanceof com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.runStartedServices();
        Intent call = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:01711000009", call.getAction() + " " + call.getDataString());

        // the phone's own call that follows is let through
        TestHost.app().sendOrderedBroadcast(dialled, null, phone, null, Activity.RESULT_OK, "01711000009", null);
        TestHost.idle();
        // The first dialling was taken over (null). The repeat that follows the app's own call
        // passes through unchanged.
        assertEquals(java.util.Arrays.asList(null, "01711000009"), passedOn);
    }
}
