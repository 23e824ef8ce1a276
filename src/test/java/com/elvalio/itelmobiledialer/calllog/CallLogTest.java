package com.elvalio.itelmobiledialer.calllog;

import static com.elvalio.itelmobiledialer.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    /**
     * Fixed once, so every call log time in a test is relative to the same instant.
     */
    private static final long NOW = System.currentTimeMillis();
    private TestHost host;
    private ActivityController<RootActivity> root;
    private MessageStore store;

    @Before
    public void setUp() throws Exception {
        // TestHost comes first so its singleton resets happen before the provider and store are
        // created.
        host = new TestHost();
        TestContacts.install();
        store = MessageStore.getInstance(app());
    }

    @After
    public void tearDown() {
        if (root != null) {
            root.pause().stop().destroy();
        }
        host.stop();
    }

    /** Runs the main looper, its clock too, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor advances the looper clock as well, so delayed posts run; TestHost.waitUntil
            // does not.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The call log tab, as the missed-call notification opens it. */
    private CallLogActivity openFromMissedCall() {
        // The "missed" extra makes RootActivity open on the call log tab.
        root = Robolectric.buildActivity(RootActivity.class, new Intent().putExtra("missed", "missed")).setup();
        return (CallLogActivity) root.get().getCurrentActivity();
    }

    private static CallLogFragment page(CallLogActivity log, int position) {
        CallLogFragment fragment = (CallLogFragment) log.pagerAdapter.getItem(position);
        // The fragment loads its cursor asynchronously, so its adapter and cursor start out null.
        waitFor(() -> fragment.adapter != null && fragment.cursor != null);
        return fragment;
    }

    private static ListView list(CallLogFragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list_call_logs);
    }

    /** A row as the list binds it. */
    private static View row(CallLogFragment fragment, int position) {
        // A null convertView binds a fresh row from the adapter, independent of what the list has
        // drawn.
        return fragment.adapter.getView(position, null, list(fragment));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void missedCallOpensTheLogWithContactNamesAndCallBackFillsTheDialPad() {
        // Arguments are number, type, date, duration in seconds and mininsec; type 2 is what the
        // Missed page lists.
        store.addCallLog("8801711000002", 2, NOW - 60000, 0, 60);
        store.addCallLog("8801811000009", 0, NOW - 30000, 65, 60);
        // Stored in a different format from the log number, yet the row gets the name, so the app
        // matches across formats.
        TestContacts.add(5, "Rahim", 0, "+880 1711-000002");
        NotificationHelper.getInstance(app()).showMissedCallNotification("8801711000002");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertNotNull(notifications.getNotification(10003));

        CallLogActivity log = openFromMissedCall();
        // Opening the log from the notification cancels it.
        assertNull(notifications.getNotification(10003));
        CallLogFragment all = page(log, 0);
        waitFor(() -> all.adapter.getCount() == 2);
        View newest = row(all, 0);
        assertEquals("8801811000009", text(newest, R.id.pcl_name));
        // With no matching contact, the number goes in the name field and "Unknown" in the number
        // field.
        assertEquals("Unknown", text(newest, R.id.pcl_number));
        // 65 s is shown as minutes:seconds, 01:05.
        assertEquals("01:05", text(newest, R.id.pcl_duration));
        assertEquals("Today", text(newest, R.id.header));
        // Newest first: NOW - 30 s sorts before NOW - 60 s.
        assertEquals("8801711000002", text(row(all, 1), R.id.pcl_name));

        // the dialer service starts the contact loader; its broadcast redraws the rows with names
        TestHost.runStartedServices();
        // getChildAt reads the rows the list has drawn, which change only when the loader's
        // broadcast redraws them.
        waitFor(() -> text(list(all).getChildAt(1), R.id.pcl_name).equals("Rahim"));
        assertEquals("8801711000002", text(list(all).getChildAt(1), R.id.pcl_number));

        list(all).getChildAt(1).findViewById(R.id.log_item).performClick();
        ITelMobileDialerGUI dialPad = (ITelMobileDialerGUI) root.get().getCurrentActivity();
        assertEquals("8801711000002", ((TextView) dialPad.findViewById(R.id.number_field)).getText().toString());

        // back from the log returns to the dial pad
        root.get().getTabHost().setCurrentTab(1);
        log.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(dialPad, root.get().getCurrentActivity());
    }

    @Test
    public void aContactReloadLoadsOffTheMainThreadAndClosesItsCursors() {
        TestContacts.add(9, "Karim", 0, "8801911000009");
        Robolectric.buildService(CommonDataLoaderService.class, new Intent().putExtra("RELOAD_CONTACT_DATA", true))
                .create().startCommand(0, 1);
        // Two queries are expected and both cursors must be closed; none may run on the main
        // looper.
        waitFor(() -> TestContacts.cursors.size() == 2 && TestContacts.cursors.get(0).isClosed()
                && TestContacts.cursors.get(1).isClosed());
        assertFalse(TestContacts.queriedOnMainThread);
    }

    @Test
    public void theListLoadsFiftyMoreEachTimeItsLastRowIsShown() {
        for (int i = 0; i < 120; i++) {
            // Numbers 8801711000100 to 8801711000219, one second apart; i = 0 is the newest.
            store.addCallLog(String.valueOf(8801711000100L + i), 1, NOW - i * 1000L, 30, 60);
        }
        CallLogFragment all = page(openFromMissedCall(), 0);
        waitFor(() -> all.adapter.getCount() == 50);
        assertEquals("8801711000100", text(row(all, 0), R.id.pcl_name));
        // Showing the last loaded row, 49 and then 99, triggers the next page of 50; the third
        // page has only 20.
        list(all).setSelection(49);
        waitFor(() -> all.adapter.getCount() == 100);
        list(all).setSelection(99);
        waitFor(() -> all.adapter.getCount() == 120);
        list(all).setSelection(119);
        // A further second of looper time must load nothing beyond the 120 rows that exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(120, all.adapter.getCount());
        // Row 119 is the oldest, i = 119, so the number ends in 219.
        assertEquals("8801711000219", text(row(all, 119), R.id.pcl_name));
    }

    @Test
    public void deleteOneFromItsMenuThenSelectAllOnMissedDeletesOnlyTheMissedCalls() {
        store.addCallLog("8801711000001", 2, NOW - 5000, 0, 60);
        store.addCallLog("8801711000002", 2, NOW - 4000, 0, 60);
        store.addCallLog("8801711000003", 0, NOW - 3000, 40, 60);
        store.addCallLog("8801711000004", 1, NOW - 2000, 50, 60);
        CallLogActivity log = openFromMissedCall();
        CallLogFragment all = page(log, 0);
        CallLogFragment missed = page(log, 1);
        waitFor(() -> all.adapter.getCount() == 4 && missed.adapter.getCount() == 2);

        // long press on the newest call, Delete in its menu
        list(all).getChildAt(0).findViewById(R.id.log_item).performLongClick();
        // Item 0 of the long-press menu is Delete.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // The newest row (000004) is gone, leaving 000003, 000002 and 000001.
        waitFor(() -> all.adapter.getCount() == 3);
        assertEquals("8801711000003", text(row(all, 0), R.id.pcl_name));

        // Missed: Delete, select all, delete
        log.tabLayout.getTabAt(1).select();
        shadowOf(log).clickMenuItem(R.id.delete);
        missed.selectAllCheckBox.performClick();
        missed.getView().findViewById(R.id.take_action).performClick();
        // Both missed calls, 000001 and 000002, leave the All page too, so only 000003 remains.
        waitFor(() -> missed.adapter.getCount() == 0 && all.adapter.getCount() == 1);
        assertEquals("8801711000003", text(row(all, 0), R.id.pcl_name));
    }
}
