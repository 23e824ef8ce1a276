package com.elvalio.itelmobiledialer.phonebook;

import static com.elvalio.itelmobiledialer.TestHost.app;
import static com.elvalio.itelmobiledialer.calllog.CallLogTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.customview.PresenceCache;
import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.ContactsSyncAdapterService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private static final String A = "8801711000001";
    private TestHost host;
    private ActivityController<RootActivity> root;
    private MessageStore store;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        ReflectionHelpers.setStaticField(PresenceCache.class, "instance", null); // a previous app's cache
        TestContacts.install();
        store = MessageStore.getInstance(app());
    }

    @After
    public void tearDown() {
        if (root != null) {
            // Some tests never build the root activity, so root can still be null here.
            root.pause().stop().destroy();
        }
        host.stop();
    }

    private void registered() {
        host.useAccount(A, "secret", 5);
        root = Robolectric.buildActivity(RootActivity.class).setup();
        // Registration is reported through a static flag on SIPProvider.
        waitFor(() -> SIPProvider.registered);
    }

    private ContactsFragment openContactsTab() {
        root = Robolectric.buildActivity(RootActivity.class).setup();
        root.get().getTabHost().setCurrentTabByTag("contacts");
        return fragment((ContactsActivity) root.get().getCurrentActivity());
    }

    private static ContactsFragment fragment(ContactsActivity tab) {
        // Fragments attach after setup, so the list of fragments may still be empty.
        waitFor(() -> !tab.getSupportFragmentManager().getFragments().isEmpty());
        return (ContactsFragment) tab.getSupportFragmentManager().getFragments().get(0);
    }

    /** "name|presence" of each row. */
    private static List<String> rows(ContactsFragment contacts) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < contacts.adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time.
            View row = contacts.adapter.getView(i, null, contacts.listView);
            rows.add(((TextView) row.findViewById(R.id.contact_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.presence_note)).getText());
        }
        return rows;
    }

    private static String sideIndexLetters(ContactsFragment contacts) {
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < contacts.sideIndex.getChildCount(); i++) {
            letters.append(((TextView) contacts.sideIndex.getChildAt(i)).getText());
        }
        return letters.toString();
    }

    @Test
    public void favouritesThenAppUsersWithPresenceSearchAndSideIndex() {
        // Rahim is starred (third argument 1) but not an app user; Babu is an app user through the
        // presence saved below; Karim is neither.
        TestContacts.add(5, "Rahim", 1, "01711000005");
        TestContacts.add(7, "Babu", 0, "8801711000007");
        TestContacts.add(8, "Karim", 0, "01711000008");
        store.savePresence("8801711000007", "Babu", "lk7", 0, "At work");
        ContactsFragment contacts = openContactsTab();
        // Karim is missing because he is neither starred nor an app user.
        waitFor(() -> rows(contacts).equals(Arrays.asList("Rahim|", "Babu|At work")));

        // presence the switch reports later shows at once
        store.savePresence("8801711000007", "Babu", "lk7", 2, "In a meeting");
        // The new presence shows only once the store announces the change.
        store.notifyContactsChanged();
        waitFor(() -> rows(contacts).equals(Arrays.asList("Rahim|", "Babu|In a meeting")));

        // the side index: the phone contacts' initials; touching B shows B and scrolls to Babu
        waitFor(() -> sideIndexLetters(contacts).equals("BKR"));
        // With three letters, a sixth of the height falls in the middle of B's band.
        float y = contacts.sideIndex.getHeight() / 6f;
        contacts.sideIndex.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
        waitFor(() -> "B".contentEquals(contacts.sideIndexLabel.getText()));
        assertEquals(View.VISIBLE, contacts.sideIndexLabel.getVisibility());
        // Babu is at position 1, after the favourite Rahim.
        assertEquals(1, contacts.listView.getSelectedItemPosition());

        ((SearchView) contacts.getView().findViewById(R.id.search_view)).setQuery("bab", false);
        // A search narrows both the list and the side index.
        waitFor(() -> rows(contacts).equals(Arrays.asList("Babu|In a meeting")) && sideIndexLetters(contacts).equals("B"));

        // the app opened again in the same process shows presence again
        root.pause().stop().destroy();
        ContactsFragment reopened = openContactsTab();
        // The new screen in the same process still shows the presence saved earlier.
        waitFor(() -> rows(reopened).equals(Arrays.asList("Rahim|", "Babu|In a meeting")));
    }

    @Test
    public void aContactsDetailsCallAndSmsThroughTheServiceAndTheStarToggles() {
        // Rahim gets two numbers; the first is formatted, to check how it is normalised.
        TestContacts.add(5, "Rahim", 1, "+880 1711-000005", "01811000005");
        // the screen alone, without the dialer service (whose own updates would reload the list too)
        ContactsFragment contacts = fragment(Robolectric.buildActivity(ContactsActivity.class).setup().get());
        waitFor(() -> rows(contacts).equals(Arrays.asList("Rahim|")));
        contacts.adapter.getView(0, null, contacts.listView).performClick();
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(ShowDetailsActivity.class.getName()));
        ShowDetailsActivity details = Robolectric.buildActivity(ShowDetailsActivity.class, started).setup().get();
        assertEquals("Rahim", ((TextView) details.findViewById(R.id.display_name)).getText().toString());
        ListView numbers = details.findViewById(R.id.phoneno);
        assertEquals(2, numbers.getAdapter().getCount());
        View first = numbers.getAdapter().getView(0, null, numbers);
        assertEquals("+880 1711-000005", ((TextView) first.findViewById(R.id.number)).getText().toString());

        List<String> commands = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each extra is recorded as key=value, so both the count and the order of commands
                // are checked.
                for (String key : intent.getExtras().keySet()) {
                    commands.add(key + "=" + intent.getStringExtra(key));
                }
            }
        }, new IntentFilter(DialerService.COMMAND_ACTION));
        first.findViewById(R.id.call_button).performClick();
        first.findViewById(R.id.sms_button).performClick();
        TestHost.idle();
        // "+880 1711-000005" reaches the service as 8801711000005.
        assertEquals(Arrays.asList("startcall=8801711000005", "startsms=8801711000005"), commands);

        // un-starring it takes it off the favourites
        shadowOf(details).clickMenuItem(R.id.favorite);
        assertFalse(TestContacts.isStarred(5));
        // With the star gone and no presence saved for him, Rahim is no longer listed.
        waitFor(() -> rows(contacts).isEmpty());
    }

    @Test
    public void onceRegisteredTheAccountSyncsAndItsSyncAddsAppUsersToThePhonesContactsOnce() {
        TestContacts.add(7, "Babu", 0, "8801711000007");
        registered();
        Account account = new Account(A, ContactsSyncAdapterService.ACCOUNT_TYPE);
        // Exactly one account exists, named after A and of the adapter's account type.
        assertEquals(Arrays.asList(account), Arrays.asList(AccountManager.get(app()).getAccounts()));
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        // Registration requests exactly one sync.
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);

        // an app user the switch reported; the phone's sync manager runs the adapter, twice
        store.savePresence("8801711000007", "Babu", "lk7", 0, "");
        ContactsSyncAdapterService service = Robolectric.setupService(ContactsSyncAdapterService.class);
        // The second run must add nothing; duplicates would make the synced list longer than four
        // entries.
        for (int i = 0; i < 2; i++) {
            service.new ContactsSyncAdapter(service).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY,
                    null, new SyncResult());
        }
        String kind = "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_";
        // The phone row gets a "+" prefix; the app's own call and im rows keep the bare number.
        assertEquals(Arrays.asList(StructuredName.CONTENT_ITEM_TYPE + "|Babu", Phone.CONTENT_ITEM_TYPE + "|+8801711000007",
                kind + "call|8801711000007", kind + "im|8801711000007"), TestContacts.synced("8801711000007"));
    }

    @Test
    public void aStatusChangeIsPublishedWithTheStatusAsItsNote() {
        registered();
        // commit() writes at once, so the preference is set before the command reads it.
        TestHost.prefs().edit().putString("presence_status", "busy").commit();
        TestHost.command("changestatus", "");
        // The switch receives the status "busy" with "Busy" as its note.
        waitFor(() -> Arrays.equals(new String[]{"busy", "Busy"}, host.switchServer.presenceOf(A)));
    }
}
