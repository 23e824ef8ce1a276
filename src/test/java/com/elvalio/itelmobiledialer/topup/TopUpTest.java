package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Accounts;
import stubs.TopUpServer;

/**
 * Account 1001 is shared with the server, so a test can read or change its balance and password
 * directly.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    private final Accounts accounts = new Accounts();
    private TopUpServer server;

    @Before
    public void startServer() throws Exception {
        // With 5.0 USD and Bangladesh at 0.009: 200 BDT costs 1.80 and leaves 3.2, while 1000 BDT
        // costs 9.00, more than the balance.
        accounts.add("1001", "secret", 5.0, "USD");
        server = new TopUpServer(accounts);
        // A country is keyed by calling code, an operator by country, and a service by operator
        // id. Bangladesh comes first and Nepal second, which is spinner position 1.
        server.addCountry(880, "Bangladesh", "BDT", "0.009");
        server.addOperator(880, 1, "Robi");
        server.addOperator(880, 2, "Grameenphone");
        server.addService(1, 11, "Prepaid");
        server.addService(1, 12, "Postpaid");
        server.addService(2, 21, "Prepaid");
        server.addCountry(977, "Nepal", "NPR", "0.0075");
        server.addOperator(977, 3, "Ncell");
        server.addService(3, 31, "Prepaid");
        // as the app's menu does with the config's top-up server
        TopUpEngine.configure("1001", "secret", "127.0.0.1", server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        TopUpEngine.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        server.close();
    }

    /**
     * Polls for up to 20 s. Each round runs main-looper tasks 20 ms ahead, then sleeps 5 ms of
     * real time so network threads can answer.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * Gives an empty string when no toast has shown, so callers can use equals and startsWith
     * without a null check.
     */
    private static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }

    /**
     * A row's text as the adapter renders it, with no view to reuse.
     */
    private static String text(TopUpLogReportActivity report, int position) {
        return ((TextView) report.adapter.getView(position, null, report.logList)).getText().toString();
    }

    /**
     * A null intent opens the form directly rather than from the log. It is usable only once the
     * services have arrived.
     */
    private MobileTopUpActivity openWithServices(Intent intent) throws InterruptedException {
        MobileTopUpActivity topUp = Robolectric.buildActivity(MobileTopUpActivity.class, intent).setup().get();
        waitFor(() -> topUp.serviceSpinner.getCount() > 0);
        return topUp;
    }

    @Test
    public void topUpFromTheLogThenItsStatusIsChecked() throws Exception {
        ActivityController<TopUpLogReportActivity> reportController =
                Robolectric.buildActivity(TopUpLogReportActivity.class).setup();
        TopUpLogReportActivity report = reportController.get();
        report.findViewById(R.id.topup_new_button).performClick();
        ShadowActivity shadowReport = shadowOf(report);
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowReport.getNextStartedActivity()) != null);

        MobileTopUpActivity topUp = openWithServices(started[0]);
        assertEquals("Bangladesh", topUp.countrySpinner.getSelectedItem());
        assertFalse(topUp.countrySpinner.isEnabled());
        // operators by name; Robi's own services in the server's order
        assertEquals("Grameenphone", topUp.operatorSpinner.getItemAtPosition(0));
        // Sorted by name, Grameenphone is at 0 and Robi at 1.
        topUp.operatorSpinner.setSelection(1);
        // Robolectric tells the listener at once and again from a posted notifier, which sets the services anew
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> topUp.serviceSpinner.getCount() == 2);
        // Robi's services are 11 Prepaid and 12 Postpaid; position 1 is Postpaid.
        topUp.serviceSpinner.setSelection(1);
        // The leading 00, the space and the dash are expected to vanish, giving 8801711000000.
        topUp.mobileNumberField.setText("00880 1711-000000");
        topUp.amountField.setText("200");
        topUp.findViewById(R.id.topup_submit_button).performClick();
        // Request code 12322 asks the confirm screen.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // (the log's own start of this screen is queued first, with no request code)
        waitFor(() -> (asked[0] = shadowOf(topUp).getNextStartedActivityForResult()) != null
                && asked[0].requestCode == 12322);

        ConfirmTopUpActivity confirm =
                Robolectric.buildActivity(ConfirmTopUpActivity.class, asked[0].intent).setup().get();
        String details = ((TextView) confirm.findViewById(R.id.topup_confirm_details)).getText().toString();
        // 200 BDT × 0.009 = 1.80 USD.
        assertEquals("Bangladesh, Robi, Postpaid\nNumber: 8801711000000\nTop-up: 200 BDT\nPrice: 1.80 USD", details);
        confirm.findViewById(R.id.topup_confirm_button).performClick();
        waitFor(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals("Postpaid 200 BDT to 8801711000000 is on its way", toast());
        // 5.0 − 1.80 = 3.2.
        assertEquals(3.2, accounts.get("1001").balance, 0.001);
        // Handing RESULT_OK back to the form closes it.
        shadowOf(topUp).receiveResult(asked[0].intent, Activity.RESULT_OK, null);
        assertTrue(topUp.isFinishing());

        // the log: a date header, then the new row, pending until the operator delivers
        waitFor(() -> report.adapter.getCount() == 2);
        assertEquals("Today", text(report, 0));
        assertEquals("8801711000000\n200 BDT, status 1", text(report, 1));
        // The server now holds the top-up as delivered; the row changes only once the log asks.
        server.settle(7001, true);
        // Row 0 is the date header, so the top-up is checked at row 1.
        report.logList.setItemChecked(1, true);
        report.findViewById(R.id.topup_check_status_button).performClick();
        waitFor(() -> text(report, 1).endsWith("status 2"));

        // leaving the log logs out
        TopUpEngine engine = report.topUpEngine;
        assertTrue(engine.isConnected());
        // Destroying the log ends the engine's session.
        reportController.pause().stop().destroy();
        waitFor(() -> !engine.isConnected());
    }

    @Test
    public void refusedPriceKeepsTheFormAndBackStepsOut() throws Exception {
        MobileTopUpActivity topUp = openWithServices(null);
        topUp.mobileNumberField.setText("8801711000000");
        // With no amount the field shows an error and nothing is asked.
        topUp.findViewById(R.id.topup_submit_button).performClick();
        assertNotNull(topUp.amountField.getError());

        topUp.amountField.setText("1000");
        topUp.findViewById(R.id.topup_submit_button).performClick();
        // 1000 × 0.009 = 9.00 USD, over the 5.0 balance.
        waitFor(() -> toast().startsWith("Low balance"));
        assertNull(shadowOf(topUp).getNextStartedActivityForResult());

        // back unlocks the country; another country brings its own operators
        topUp.findViewById(R.id.topup_back_button).performClick();
        assertTrue(topUp.countrySpinner.isEnabled());
        // Once the new operators load, the country locks again. One back press unlocks it and the
        // next leaves the screen.
        topUp.countrySpinner.setSelection(1);
        waitFor(() -> "Ncell".equals(topUp.operatorSpinner.getSelectedItem()));
        assertFalse(topUp.countrySpinner.isEnabled());
        topUp.findViewById(R.id.topup_back_button).performClick();
        topUp.findViewById(R.id.topup_back_button).performClick();
        assertTrue(topUp.isFinishing());
    }

    @Test
    public void aHashBeginningWithAZeroByteStillSignsTheRequest() throws Exception {
        MobileTopUpActivity topUp = openWithServices(null);
        String token = topUp.topUpEngine.countryList.token, password = "";
        // Tries passwords until the hex digest begins with a zero byte ("00"), about one try in
        // 256. A hex form that dropped leading zeros would no longer match it.
        for (int i = 0; !TopUpProtocol.hexMd5(token + "1001" + password).startsWith("00"); i++) {
            password = "pw" + i;
        }
        // Server and engine must hold the same password.
        accounts.get("1001").password = password;
        TopUpEngine.password = password;
        topUp.mobileNumberField.setText("8801711000000");
        topUp.amountField.setText("200");
        topUp.findViewById(R.id.topup_submit_button).performClick();
        // Peeks rather than takes, and accepts either outcome, so the assert below can tell them
        // apart.
        waitFor(() -> topUp.isFinishing() || shadowOf(topUp).peekNextStartedActivityForResult() != null);
        assertFalse(topUp.isFinishing());
    }

    @Test
    public void wrongPasswordOrNoServerEndsTheTopUp() throws Exception {
        // A rejected login closes the form with a toast and drops the connection.
        TopUpEngine.configure("1001", "wrong", "127.0.0.1", server.getPort());
        MobileTopUpActivity refused = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        waitFor(refused::isFinishing);
        assertEquals(refused.getString(R.string.login_failed), toast());
        waitFor(() -> !refused.topUpEngine.isConnected());

        // The closed port now refuses connections.
        server.close();
        TopUpEngine.configure("1001", "secret", "127.0.0.1", server.getPort());
        MobileTopUpActivity unreachable = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        waitFor(unreachable::isFinishing);
        waitFor(() -> toast().equals(unreachable.getString(R.string.not_connected_to_server)));

        // With no server, neither button may start a screen.
        TopUpLogReportActivity report = Robolectric.buildActivity(TopUpLogReportActivity.class).setup().get();
        report.findViewById(R.id.topup_check_status_button).performClick();
        waitFor(() -> toast().equals(report.getString(R.string.update_failed_alert)));
        report.findViewById(R.id.topup_new_button).performClick();
        waitFor(() -> toast().equals(report.getString(R.string.connection_closed_alert)));
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    @Test
    public void aContactWithTwoNumbersAsksWhichOne() {
        TestContacts.install();
        // Contact 5 has two numbers, so picking it must ask which one.
        TestContacts.add(5, "Rahim", 0, "01711000000", "01811000000");
        MobileTopUpActivity topUp = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        topUp.findViewById(R.id.topup_contact_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(topUp).getNextStartedActivityForResult();
        // Request code 12321 picks a contact.
        assertEquals(12321, pick.requestCode);
        shadowOf(topUp).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Rahim", choice.getTitle().toString());
        // Item 1 is the second number.
        choice.clickOnItem(1);
        assertEquals("01811000000", topUp.mobileNumberField.getText().toString());
    }
}
