package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceBinder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * The account every test signs in as; its balance in host.accounts is what recharges change.
     */
    private static final String USER = "8801711000001";

    private TestHost host;
    private BillingServer billing;
    private ActivityController<RootActivity> rootController;
    private RootActivity root;

    @Before
    public void start() throws Exception {
        host = new TestHost();
        // Starting balance 12.50. Card S-100 is worth 5, which makes 17.50.
        host.useAccount(USER, "secret", 12.50);
        billing = new BillingServer(host.accounts);
        // Each card is a number, a serial and a value. BillingServer shares host.accounts, so a
        // recharge changes the balance the host holds.
        billing.addCard("4111222233", "S-100", "5");
        billing.addCard("4111222244", "S-101", "2.5");
        // Set before RootActivity is built, so the app's config names the stub from the start.
        host.switchServer.setConfig("billingUrl", billing.url());
        rootController = Robolectric.buildActivity(RootActivity.class).setup();
        root = rootController.get();
        // Registration finishes asynchronously; the tests run only once it has.
        TestHost.waitUntil(() -> SIPProvider.registered);
    }

    @After
    public void stop() {
        // The binder is a private field, read by reflection. The service is fetched before
        // destroy, then destroyed by hand.
        DialerService service = ((DialerServiceBinder) ReflectionHelpers.getField(root, "serviceBinder")).getService();
        rootController.destroy();
        service.onDestroy();
        billing.close();
        host.stop();
    }

    /** Picks a menu item the config shows and returns the screen it opens. */
    private Activity open(int item) {
        // Create and prepare run in the framework's order. The assert checks that the config shows
        // the item, not merely that it exists.
        Menu menu = new RoboMenu(root);
        root.onCreateOptionsMenu(menu);
        root.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(item).isVisible());
        root.onOptionsItemSelected(menu.findItem(item));
        return StartApp.followStarts(root);
    }

    /** Submits a card on the form and returns the result dialog's message, then taps its OK. */
    private static String recharge(Activity form, String number, String serial) {
        ((EditText) form.findViewById(R.id.recharge_card_number)).setText(number);
        ((EditText) form.findViewById(R.id.recharge_card_serial)).setText(serial);
        // Remembering the previous dialog lets the wait tell the new result apart from an older
        // one, and from the progress dialog shown during the request.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.recharge_submit).performClick();
        TestHost.waitUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(result).getMessage().toString();
        // OK dismisses the result so the next recharge starts without a dialog showing.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        return message;
    }

    private String balance() {
        // The balance is on the "dialer" child activity of RootActivity's LocalActivityManager.
        Activity dialPad = root.getLocalActivityManager().getActivity("dialer");
        return ((TextView) dialPad.findViewById(R.id.balance)).getText().toString();
    }

    @Test
    public void aValidCardRaisesTheBalanceShownAfterRegistering() {
        // The balance arrives after registration, so it is awaited before recharging.
        TestHost.waitUntil(() -> balance().equals("Balance: 12.50 USD"));
        Activity form = open(R.id.menu_recharge);
        assertEquals("Recharge Successful", recharge(form, "4111222233", "S-100"));
        TestHost.waitUntil(() -> balance().equals("Balance: 17.50 USD"));
    }

    @Test
    public void usedAndUnknownCardsShowTheirMessages() {
        Activity form = open(R.id.menu_recharge);
        // A known card number is accepted with an empty serial. A second use of that card is a
        // payment failure.
        assertEquals("Recharge Successful", recharge(form, "4111222233", ""));
        assertEquals("Recharge Failed, Payment Failure", recharge(form, "4111222233", "S-100"));
        // An unknown number and a wrong serial both give Invalid Information. Only the first
        // recharge credits: 12.50 + 5 = 17.50.
        assertEquals("Recharge Failed, Invalid Information", recharge(form, "4111999999", ""));
        assertEquals("Recharge Failed, Invalid Information", recharge(form, "4111222244", "S-999"));
        assertEquals(17.50, host.accounts.get(USER).balance, 1e-9);
    }

    @Test
    public void theHistoryListsTheRechargesJustMade() {
        Activity form = open(R.id.menu_recharge);
        recharge(form, "4111222233", "S-100");
        recharge(form, "4111222244", "S-101");
        Activity history = open(R.id.menu_recharge_history);
        ListView list = history.findViewById(R.id.recharge_history_list);
        TestHost.waitUntil(() -> list.getAdapter() != null);
        // Newest first: card S-101, recharged last, is item 0.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("  2.50 USD, card S-101"));
        assertTrue(list.getAdapter().getItem(1).toString().endsWith("  5.00 USD, card S-100"));
        // The loading dialog must be closed once the list is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aOnePartReplyToTheNonceRequestIsReportedAsAFailure() {
        // the billing server refuses a password the app no longer has right: "status=108", no nonce
        TestHost.prefs().edit().putString("password", "outdated").commit();
        Activity history = open(R.id.menu_recharge_history);
        TextView status = history.findViewById(R.id.recharge_history_status);
        TestHost.waitUntil(() -> status.getText().length() > 0);
        // A reply holding only a status, with no nonce, shows the refused text.
        assertEquals(history.getString(R.string.recharge_history_refused), status.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
