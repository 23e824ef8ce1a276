package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.TestHost.command;
import static com.elvalio.itelmobiledialer.TestHost.prefs;
import static com.elvalio.itelmobiledialer.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SIPProviderTest {
    private static final String A = "8801711000001";
    private static final String B = "8801711000002";

    private TestHost host;
    private ServiceController<DialerService> service;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.switchServer.setConfig("IM", "1");
        // B is held by the switch so a SwitchPeer can register as B.
        host.accounts.add(B, "pwB", 5, "USD");
    }

    @After
    public void tearDown() {
        // The provider is waited down before host.stop(), so the host never stops under a running
        // provider.
        if (service != null) {
            service.destroy();
            waitUntil(() -> !service.get().sipProvider.isRunning());
        }
        host.stop();
    }

    private SIPProvider start() {
        service = Robolectric.buildService(DialerService.class).create();
        // A SWITCH_PORT above zero shows the fetched config has been applied.
        waitUntil(() -> service.get().sipProvider.isRunning() && SIPProvider.getConfig().SWITCH_PORT > 0);
        return service.get().sipProvider;
    }

    private SIPProvider startRegistered() {
        // A is given a balance of 10 before start, so the first registration already carries it.
        host.useAccount(A, "pwA", 10);
        SIPProvider provider = start();
        waitUntil(() -> SIPProvider.registered);
        return provider;
    }

    private SwitchPeer peer(String number, String password) throws Exception {
        return SwitchPeer.registered(host, number, password);
    }

    /**
     * Collects the given extra of each matching broadcast as a string, in arrival order. The
     * receiver stays registered until the test ends.
     */
    private void record(String action, final String key) {
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(key)) {
                    broadcasts.add(String.valueOf(intent.getExtras().get(key)));
                }
            }
        }, new IntentFilter(action));
    }

    /**
     * First column of the first row, or null while the database file or its schema does not exist
     * yet, so waitUntil can poll it.
     */
    private static String query(String sql) {
        java.io.File file = TestHost.app().getDatabasePath("mobiledialer.db");
        if (!file.exists()) {
            return null;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (android.database.sqlite.SQLiteException e) {
            return null; // the schema is still being made
        }
    }

    @Test
    public void configFetchedAndRegisteredWithTheSwitchBalance() {
        host.switchServer.setConfig("operatorName", "Demo Telecom");
        host.switchServer.config("operatorWebsite", "www.demo.example");
        startRegistered();
        assertEquals("Demo Telecom", SIPProvider.getConfig().operatorName.toString());
        assertEquals("www.demo.example", SIPProvider.getConfig().operatorWebsite.get(0));
        // The balance of 10 is shown with two decimals.
        assertEquals("10.00", SIPProvider.balance);
        assertEquals("USD", SIPProvider.currency);
        assertTrue(host.switchServer.isRegistered(A));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        host.accounts.add(A, "right", 1, "USD");
        prefs().edit().putString("username", A).putString("password", "wrong").commit();
        start();
        record(DialerService.GUI_ACTION, "com.elvalio.itelmobiledialer.message.update_display_status");
        waitUntil(() -> broadcasts.contains("Registration failed"));
        assertTrue(!SIPProvider.registered && !host.switchServer.isRegistered(A));
    }

    @Test
    public void aSwitchThatChallengesEveryAnswerGetsNoFloodOfRegisters() throws Exception {
        // The peer listens in place of the switch: SWITCH_PORT points there, and keys match the
        // peer's, so it can read every REGISTER.
        try (SwitchPeer fake = new SwitchPeer(A, "", "00000000000000", 1)) { // stands in for such a switch
            host.switchServer.setConfig("keys", "00000000000000");
            host.switchServer.setConfig("SWITCH_PORT", String.valueOf(fake.socket.getLocalPort()));
            host.useAccount(A, "pwA", 10);
            start();
            int registers = 0;
            // Each REGISTER gets a 401 with a new nonce. A client that answered every challenge at
            // once would far exceed 10 in two seconds.
            for (long until = System.currentTimeMillis() + 2000; System.currentTimeMillis() < until; registers++) {
                String register = fake.receive("REGISTER sip:");
                fake.send(SwitchPeer.answer(register, "401 Unauthorized", "WWW-Authenticate: Digest nonce=\"n" + registers + "\"\r\n"));
            }
            assertTrue("REGISTERs in two seconds: " + registers, registers < 10);
        }
    }

    @Test
    public void registrationIsRenewedAfterCyclesWithoutAnAccount() throws Exception {
        // A exists on the switch but not in the app's prefs, so the provider connects without
        // registering.
        host.accounts.add(A, "pwA", 10, "USD");
        SIPProvider provider = start();
        waitUntil(() -> SIPProvider.isConnected);
        for (int i = 0; i < 16; i++) { // a network change ends the three-second cycle at once
            Thread.sleep(100);
            provider.refresh();
        }
        // This hands the provider the account only after the cycles without one.
        service.get().checkPinValidity(A, "pwA");
        waitUntil(() -> SIPProvider.registered);
        int registrations = host.switchServer.registrations;
        waitUntil(() -> host.switchServer.registrations > registrations); // the tenth cycle renews it
    }

    @Test
    public void aTcpSwitchOutOfReachAtTheStartIsReachedLater() throws Exception {
        java.net.InetAddress loopback = java.net.InetAddress.getLoopbackAddress();
        // Binding and closing a socket yields a loopback port with no listener, so the first TCP
        // connect fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, loopback);
        closed.close();
        host.switchServer.setConfig("useTCPforSignaling", "1");
        host.switchServer.setConfig("SWITCH_PORT", String.valueOf(closed.getLocalPort()));
        start();
        waitUntil(() -> SIPProvider.isConnected);
        // A listener opened later on that port must be reached within 5 s, which shows the
        // provider tries again.
        try (java.net.ServerSocket server = new java.net.ServerSocket(closed.getLocalPort(), 1, loopback)) {
            server.setSoTimeout(5000);
            server.accept().close();
        }
    }

    @Test
    public void signupWithThePinTheSwitchSentRegistersTheNewAccount() {
        prefs().edit().putString("phone", A).commit();
        start();
        record("com.elvalio.itelmobiledialer.signupintent", "requesttype");
        command("requesttype", "signup");
        waitUntil(() -> broadcasts.contains("pin_received"));
        // Exactly these two, in this order: the SMS acknowledgement comes before the PIN.
        assertEquals(List.of("sms_ack", "pin_received"), broadcasts);

        // The "x" prefix makes the PIN wrong, so "failed" has to arrive before the right PIN is
        // tried.
        prefs().edit().putString("TEMP_PIN", "x" + host.switchServer.pinOf(A)).commit();
        command("requesttype", "pinverification");
        waitUntil(() -> broadcasts.contains("failed"));

        prefs().edit().putString("TEMP_PIN", host.switchServer.pinOf(A)).commit();
        command("requesttype", "pinverification");
        waitUntil(() -> broadcasts.contains("success"));
        assertEquals(A, prefs().getString("username", ""));
        waitUntil(() -> SIPProvider.registered);
    }

    @Test
    public void rateAndDurationComeFromTheSwitch() {
        // 0.04 a minute for prefix 880 against a balance of 10 gives 10 / 0.04 = 250 minutes.
        host.switchServer.rates.put("880", 0.04);
        startRegistered();
        record(DialerService.GUI_ACTION, "rate_duration");
        command("get_rate_duration", "8801999");
        waitUntil(() -> !broadcasts.isEmpty());
        assertEquals("Rate: 0.04 USD/min|Duration: 250 min", broadcasts.get(0));
    }

    @Test
    public void smsAndInstantMessagesBetweenTwoUsers() throws Exception {
        startRegistered();
        try (SwitchPeer b = peer(B, "pwB")) {
            Intent sms = new Intent(DialerService.COMMAND_ACTION).putExtra("sendsms", "")
                    .putExtra("to1", new String[]{B}).putExtra("compose", "hi by sms");
            LocalBroadcastManager.getInstance(TestHost.app()).sendBroadcast(sms);
            TestHost.idle();
            assertNotNull(b.receive("SMS sip:" + B, "hi by sms"));

            command("outgoingmessage", new String[]{B, "hello B"});
            String message = b.receive("MESSAGE sip:" + B, "hello B");
            b.send(SwitchPeer.answer(message, "200 OK", ""));
            assertNotNull(b.receive("ACK sip:"));
            // The stored message reaches delivery status 2 once B has answered 200 OK.
            waitUntil(() -> "2".equals(query("select deliverystatus from messages where number='" + B + "'")));

            // a long IM goes in parts, each with its own Call-ID, and reaches B whole
            StringBuilder text = new StringBuilder();
            // At least 1047 characters, which the app sends in three parts.
            for (int i = 0; text.length() < 1047; i++) {
                text.append("word ").append(i).append(' ');
            }
            command("outgoingmessage", new String[]{B, text.toString()});
            // The TreeMap orders parts by their X-iTelMultiPartIM value ("1/3", "2/3", "3/3").
            // That string order is right only while part numbers have one digit.
            Map<String, String> parts = new TreeMap<>();
            while (parts.size() < 3) {
                String next = b.receive("MESSAGE sip:" + B, "X-iTelMultiPartIM: ");
                b.send(SwitchPeer.answer(next, "200 OK", ""));
                parts.put(SwitchPeer.header(next, "X-iTelMultiPartIM"), next.substring(next.indexOf("\r\n\r\n") + 4));
            }
            assertEquals(text.toString(), String.join("", parts.values()));

            // Two incoming parts with different Call-IDs must end up as one stored row with
            // messagetype 0.
            String part = "Timestamp: 42\r\nEvent: im\r\nX-iTelMultiPartIM: ";
            b.send(b.request("MESSAGE", A, "p1", part + "1/2\r\n", "first half, "));
            b.send(b.request("MESSAGE", A, "p2", part + "2/2\r\n", "second half"));
            waitUntil(() -> "first half, second half".equals(
                    query("select messagecontent from messages where number='" + B + "' and messagetype=0")));
        }
    }

    @Test
    public void aGroupIsCreatedAndGainsAMember() throws Exception {
        startRegistered();
        host.accounts.add("8801711000003", "pwC", 1, "USD");
        try (SwitchPeer b = peer(B, "pwB")) {
            command("creategroup", new String[]{"Friends", B});
            String invite = b.receive("SUBSCRIBE", "X-Action: create", "Subject: Friends");
            String groupId = SwitchPeer.header(invite, "X-GroupID");
            // creator 1 is expected on the creating side.
            waitUntil(() -> "1".equals(query("select creator from group_table where groupid='" + groupId + "'")));

            command("addgroupmember", new String[]{groupId, "8801711000003"});
            assertNotNull(b.receive("NOTIFY", "X-Action: add", "8801711000003"));
            waitUntil(() -> query("select number from group_table where groupid='" + groupId + "'")
                    .contains("8801711000003"));
            assertTrue(host.switchServer.groupMembers(groupId).contains("8801711000003"));
        }
    }

    @Test
    public void presencePublishedByAContactReachesTheSubscriberTable() throws Exception {
        SIPProvider provider = startRegistered();
        try (SwitchPeer b = peer(B, "pwB")) {
            provider.sendSubscription(B, 0);
            // Subscribing sets the row to 4; B's "busy" PUBLISH then moves it to 2 and stores the
            // note.
            waitUntil(() -> "4".equals(query("select presencestate from subscriber where number='" + B + "'")));
            b.send(b.request("PUBLISH", B, "pub", "Event: presence\r\nX-Status: busy\r\nX-Note: in a meeting\r\n", ""));
            waitUntil(() -> "2".equals(query("select presencestate from subscriber where number='" + B + "'")));
            assertEquals("in a meeting", query("select presencenote from subscriber where number='" + B + "'"));
        }
    }

    @Test
    public void aCallIsSetUpCarriesMediaAndIsHungUp() throws Exception {
        SIPProvider provider = startRegistered();
        try (SwitchPeer b = peer(B, "pwB")) {
            command("startcall", B);
            String invite = b.receive("INVITE sip:" + B);
            java.net.DatagramSocket media = new java.net.DatagramSocket();
            media.setSoTimeout(5000);
            b.send(SwitchPeer.answer(invite, "180 Ringing", ""));
            // X-Media-Port sends the app's media to the local socket.
            b.send(SwitchPeer.answer(invite, "200 OK", "X-Media-Port: " + media.getLocalPort() + "\r\n"));
            assertNotNull(b.receive("ACK sip:" + B));
            waitUntil(() -> provider.getCallState() == SIPProvider.CALL_CONNECTED);
            java.net.DatagramPacket rtp = new java.net.DatagramPacket(new byte[2048], 2048);
            media.receive(rtp);
            // More than 12 bytes: the fixed RTP header plus some payload.
            assertTrue(rtp.getLength() > 12);

            // On a connected call, rejectcall ends it with a BYE to B.
            command("rejectcall", "");
            String bye = b.receive("BYE sip:" + B);
            b.send(SwitchPeer.answer(bye, "200 OK", ""));
            waitUntil(() -> provider.getCallState() == SIPProvider.CALL_IDLE);
            assertEquals("0", query("select type from log where number='" + B + "'"));
            media.close();
        }
    }
}
