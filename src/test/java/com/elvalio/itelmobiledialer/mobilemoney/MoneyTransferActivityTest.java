package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.Accounts;
import stubs.MoneyServer;

@RunWith(RobolectricTestRunner.class)
public class MoneyTransferActivityTest {
    private final Accounts accounts = new Accounts();
    private MoneyServer server;
    private ActivityController<MoneyTransferActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Account 1001 starts with 20 USD, which the balance checks below count from.
        accounts.add("1001", "secret", 20, "USD");
        server = new MoneyServer(accounts);
        server.addCountry(880, "Bangladesh", "BDT", 0.10, 100, 25000);
        // At 110 BDT per USD, 550 BDT costs 5.00 USD and 1100 BDT costs 10.00 USD.
        server.addRate(880, "USD", 110);
        server.addService(880, "bKash", "Cash out");
        server.addService(880, "Dutch-Bangla Bank", "Account");
        server.addCountry(977, "Nepal", "NPR", 0.20, 500, 100000);
        server.addService(977, "eSewa", "Wallet");
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        server.close();
    }

    private MoneyTransferActivity open(String password) {
        // These parameters are static, so each open replaces those of the previous screen.
        MobileMoneyConnector.setConnectionParams("1001", password, "127.0.0.1", server.getPort());
        controller = Robolectric.buildActivity(MoneyTransferActivity.class).setup();
        return controller.get();
    }

    /** Lets the sockets work for real while the main looper runs. */
    private static void step() {
        // idleFor only advances the looper's clock; the sleep gives the real socket threads time
        // to move data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the screen, picks Bangladesh's second bank and asks for the amount. */
    private static InputFragment pickBankAndAskAmount(MoneyTransferActivity activity) {
        // Login and the country list arrive over the socket; the loop ends once the operator
        // spinner has entries.
        for (int i = 0; i < 500 && (activity.inputFragment == null
                || activity.inputFragment.operatorSpinner.getCount() == 0); i++) {
            step();
        }
        InputFragment input = activity.inputFragment;
        assertEquals("[Bangladesh, Nepal]", activity.items.toString());
        // Index 1 is Dutch-Bangla Bank, whose one service is "Account".
        input.operatorSpinner.setSelection(1);
        // The services reload after the operator changes, so the test waits until "Account" is
        // selected.
        for (int i = 0; i < 100 && !"Account".equals(input.serviceSpinner.getSelectedItem()); i++) {
            step();
        }
        input.recipientField.setText("8801711000000");
        activity.findViewById(R.id.money_next).performClick();
        return input;
    }

    private static void quote(String amount) {
        ((EditText) AmountRequestState.dialog.findViewById(R.id.money_amount)).setText(amount);
        AmountRequestState.dialog.findViewById(R.id.money_get_quote).performClick();
        // The answer shows after the progress dialog closes, hence one more step below.
        for (int i = 0; i < 300 && MobileMoneyConnector.progressDialog.isShowing(); i++) {
            step();
        }
        step();
    }

    private static String reportRow(MoneyTransferActivity activity, String status) {
        ListView list = null;
        for (int i = 0; i < 500; i++) {
            step();
            list = (ListView) activity.reportFragment.getView();
            if (list != null && list.getCount() == 1 && list.getItemAtPosition(0).toString().contains(status)) {
                break;
            }
        }
        return list.getItemAtPosition(0).toString();
    }

    /** Quotes 550 BDT, names the recipient, confirms and sends with the password; waits for the answer. */
    private static void quoteAndSend(MoneyTransferActivity activity, String password) {
        pickBankAndAskAmount(activity);
        quote("550");
        // 550 / 110 = 5.00 USD, plus the 0.10 USD SMS fee.
        assertEquals("550 BDT to 8801711000000 (Dutch-Bangla Bank, Account)\nCost: 5.00 USD\nSMS: 0.10 USD",
                ((TextView) activity.findViewById(R.id.money_quote)).getText().toString());

        ((EditText) activity.findViewById(R.id.money_first_name)).setText("Jane");
        ((EditText) activity.findViewById(R.id.money_last_name)).setText("Doe");
        activity.findViewById(R.id.money_confirm).performClick();
        Dialog confirm = ConfirmFragment.dialog;
        ((EditText) confirm.findViewById(R.id.money_password)).setText(password);
        confirm.findViewById(R.id.money_send).performClick();
        // The confirm dialog stays up until the server has answered.
        for (int i = 0; i < 300 && confirm.isShowing(); i++) {
            step();
        }
    }

    @Test
    public void transferIsQuotedChargedLoggedAndItsStatusChecked() {
        // a wrong password is refused with the server's word and charges nothing; the user comes back and retries
        MoneyTransferActivity activity = open("secret");
        quoteAndSend(activity, "wrong");
        assertEquals("Wrong password", message());
        // A refused password leaves all 20 USD.
        assertEquals(20, accounts.get("1001").balance, 1e-9);
        // Only one controller is kept, so the current screen is destroyed before the next open;
        // @After destroys the last one.
        controller.pause().stop().destroy();
        activity = open("secret");
        quoteAndSend(activity, "secret");
        assertEquals("Transfer 1001 of 550 BDT to Jane Doe (8801711000000, Dutch-Bangla Bank) is pending",
                message());
        // 20 − 5.00 − 0.10 = 14.90.
        assertEquals(14.90, accounts.get("1001").balance, 1e-9);

        // OK leads to the report, which logs in again and checks the stored transfer's status
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(reportRow(activity, "Pending").startsWith("#1001 8801711000000 550 BDT Pending"));

        // paid out meanwhile: a new visit's report (on a logged-in connection) shows it
        server.settle(1001);
        controller.pause().stop().destroy();
        activity = open("secret");
        // The input fragment appears only after login, which the report button needs.
        for (int i = 0; i < 500 && activity.inputFragment == null; i++) {
            step();
        }
        activity.findViewById(R.id.money_report).performClick();
        assertTrue(reportRow(activity, "Paid").startsWith("#1001 8801711000000 550 BDT Paid"));
    }

    @Test
    public void aCountryListLongerThanOneReadArrivesWhole() {
        // 400 extra countries plus Bangladesh and Nepal make the 402 checked below.
        for (int id = 1; id <= 400; id++) {
            server.addCountry(id, "Country number " + id, "USD", 0.10, 1, 100);
        }
        MoneyTransferActivity activity = open("secret");
        for (int i = 0; i < 500 && activity.items.size() < 402; i++) {
            step();
        }
        assertEquals(402, activity.items.size());
    }

    @Test
    public void wrongPasswordFailsTheLogin() {
        MoneyTransferActivity activity = open("wrong");
        // A failed login finishes the activity and shows a toast.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            step();
        }
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.money_login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedQuoteKeepsTheAmountDialogAndALostSessionIsRetried() {
        MoneyTransferActivity activity = open("secret");
        pickBankAndAskAmount(activity);
        quote("50");
        assertEquals(activity.getString(R.string.amount_is_too_low), message());
        // A refused quote leaves the amount dialog open for another try.
        assertTrue(AmountRequestState.dialog.isShowing());
        quote("26000");
        assertEquals(activity.getString(R.string.amount_is_too_high), message());
        quote("2200");
        // 2200 / 110 = 20.00 USD, plus 0.10 SMS, is more than the 20 USD balance.
        assertEquals(activity.getString(R.string.low_balance), message());

        // the server forgot the session: the client logs in anew and asks for the quote again
        server.expireSessions();
        quote("1100");
        for (int i = 0; i < 300 && activity.findViewById(R.id.money_quote) == null; i++) {
            step();
        }
        // The retry flag is cleared once the repeated quote has succeeded.
        assertFalse(AmountRequestState.retryPending);
        assertEquals("1100 BDT to 8801711000000 (Dutch-Bangla Bank, Account)\nCost: 10.00 USD\nSMS: 0.10 USD",
                ((TextView) activity.findViewById(R.id.money_quote)).getText().toString());
    }
}
