package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.signalling.SwitchPeer;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Map;

import stubs.PushSender;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private static final String A = "8801711000001";
    private static final String B = "8801711000002";
    private TestHost host;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // The app signs in as A; B and the third account exist on the switch so the tests can sign
        // in as those peers.
        host.useAccount(A, "secret", 12.5);
        host.accounts.add(B, "pwB", 5, "USD");
        host.accounts.add("8801711000003", "pwC", 5, "USD");
        TestContacts.install();
        // Contact 7 holds B's number, so notifications from B carry the name "Bob" rather than the
        // number.
        TestContacts.add(7, "Bob", 0, B);
        root = TestHost.startRegistered();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void anSmsAndAnImFromAnotherUserAreStoredAndNotifiedWithTheContactName() throws Exception {
        try (SwitchPeer b = SwitchPeer.registered(host, B, "pwB")) {
            b.send(b.request("SMS", A, "sms-1", "", "Are you there?"));
            // The SMS and the IM below share this notification id, so the IM's text replaces the
            // SMS's in the same notification.
            waitUntil(() -> notification(10002) != null);
            assertEquals("Bob", notification(10002).extras.getString(Notification.EXTRA_TITLE));
            b.send(b.request("MESSAGE", A, "im-1", "Event: im\r\nTimestamp: 5\r\n", "Call me :)"));
            // The app must answer the MESSAGE with 200 OK; only then is the notification text
            // checked.
            assertNotNull(b.receive("SIP/2.0 200 OK", "im-1"));
            waitUntil(() -> "Call me :)".equals(
                    String.valueOf(notification(10002).extras.getCharSequence(Notification.EXTRA_TEXT))));
            Intent tap = shadowOf(notification(10002).contentIntent).getSavedIntent();
            // The tap intent's "hi" extra matches the Event header sent with the IM.
            assertEquals("im", tap.getStringExtra("hi"));
        }
    }

    @Test
    public void aGroupMessageReachesEveryMember() throws Exception {
        try (SwitchPeer b = SwitchPeer.registered(host, B, "pwB");
             SwitchPeer c = SwitchPeer.registered(host, "8801711000003", "pwC")) {
            // Members go as one comma-separated string, and each member gets its own SUBSCRIBE
            // with X-Action: create.
            TestHost.command("creategroup", new String[]{"Team", B + ",8801711000003"});
            String invite = b.receive("SUBSCRIBE", "X-Action: create");
            assertNotNull(c.receive("SUBSCRIBE", "X-Action: create"));
            // The group id comes from B's invite; each member's MESSAGE must carry the same id.
            String groupId = SwitchPeer.header(invite, "X-GroupID");
            TestHost.command("outgoinggroupmessage", new String[]{groupId, "Meeting at 5"});
            assertNotNull(b.receive("MESSAGE", "Meeting at 5", groupId));
            assertNotNull(c.receive("MESSAGE", "Meeting at 5", groupId));
        }
    }

    /** The app's FCM token, once its GCM registration and then its FCM registration service have run. */
    private static String fcmToken() {
        // Both tokens live under one preference key: the "gcm-" value comes first and is then
        // overwritten by the "fcm-" one.
        waitUntil(() -> TestHost.prefs().getString("gcm_registration_id", "").startsWith("gcm-"));
        // Running the started services is what lets the FCM registration replace the "gcm-" value.
        TestHost.runStartedServices();
        waitUntil(() -> TestHost.prefs().getString("gcm_registration_id", "").startsWith("fcm-"));
        return TestHost.prefs().getString("gcm_registration_id", "");
    }

    @Test
    public void aPushedMessageIsStoredShownAndListedInTheMessagesTab() throws Exception {
        String token = fcmToken();
        assertTrue(new PushSender(TestHost.app()).send(token,
                Map.of("title", "Weekend offer", "body", "Calls at half price", "link", "http://offer.example")));
        // The push opens a DialogActivity with the body as its message; the title and link are not
        // checked here.
        Intent dialog = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Calls at half price", dialog.getStringExtra("KEY_DIALOG_MESSAGE"));

        root.getTabHost().setCurrentTabByTag(RootActivity.NOTIFICATIONS_TAB);
        NotificationActivity messages = (NotificationActivity) root.getCurrentActivity();
        ListView list = messages.findViewById(R.id.notification_list);
        // The list fills asynchronously, so its count is polled rather than read once.
        waitUntil(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void pushTokensAreStoredAndAGcmPushWakesTheServiceToRegister() throws Exception {
        waitUntil(() -> TestHost.prefs().getString("gcm_registration_id", "").startsWith("gcm-"));
        // The GCM id is kept before fcmToken overwrites the preference, because sendGcm below
        // targets this older id.
        String gcmId = TestHost.prefs().getString("gcm_registration_id", "");
        fcmToken();
        String renewed = new PushSender(TestHost.app()).renewToken();
        // A renewed token replaces whatever was stored before.
        assertEquals(renewed, TestHost.prefs().getString("gcm_registration_id", ""));

        // The wake-up must raise the registration count above this value.
        int before = host.switchServer.registrations;
        // the service's executor is busy, so the wake work waits in its queue
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // A single thread means one blocked task holds back everything queued behind it.
        TestHost.runningDialerService().executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        TestHost.runningDialerService().executor.execute(() -> {
            try {
                // This blocks until busy.countDown(); an interrupt simply ends the task.
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        assertTrue(new PushSender(TestHost.app()).sendGcm(gcmId, Map.of("type", "0", "number", B)));
        TestHost.idle();
        TestHost.runStartedServices();
        android.os.PowerManager.WakeLock pushLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock must already be held while the work waits in the queue, before any
        // registration has run.
        assertTrue(pushLock.isHeld());
        busy.countDown();
        // The lock is released only after the registration has reached the switch.
        waitUntil(() -> host.switchServer.registrations > before && !pushLock.isHeld());
    }
}
