package com.elvalio.itelmobiledialer.signup;

import static com.elvalio.itelmobiledialer.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.StartApp;
import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    private static final String NUMBER = "8801711234567";
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        TestHost.allowPermissions();
        TelephonyManager phone = (TelephonyManager) TestHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // With a "bd" SIM the signup screen is expected to show +880.
        shadowOf(phone).setSimCountryIso("bd");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        // This id is expected verbatim in the SMS signup text, "IMEI:" + id.
        shadowOf(phone).setDeviceId("356938035643809");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The start without an account, until the signup screen the app opens once it has its config. */
    private Activity startToSignup() {
        Activity screen = StartApp.followStarts(Robolectric.buildActivity(StartUpActivtiy.class).setup().get());
        // Follows started activities until one named Signup…, which covers SignupActivity and
        // SignupActivityWithSMS.
        while (!screen.getClass().getSimpleName().startsWith("Signup")) {
            waitUntil(() -> shadowOf(TestHost.app()).peekNextStartedActivity() != null);
            screen = StartApp.followStarts(screen);
        }
        return screen;
    }

    /**
     * Five steps per second: each moves the main looper 200 ms and lets background work run.
     * advance(16) is 80 steps.
     */
    private static void advance(int seconds) {
        for (int i = 0; i < seconds * 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            TestHost.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Clicks the given button of the latest AlertDialog, then lets the work it starts run.
     */
    private static void tap(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        TestHost.idle();
    }

    @Test
    public void aNewUserSignsUpWithANumberAndEndsRegistered() {
        SignupActivity signup = (SignupActivity) startToSignup();
        assertEquals("+880", ((android.widget.Button) signup.findViewById(R.id.country_button)).getText().toString());
        ((EditText) signup.findViewById(R.id.phone_number)).setText("01711234567");
        signup.findViewById(R.id.signup).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> signup.isFinishing());
        assertEquals(NUMBER, TestHost.prefs().getString("username", ""));
        waitUntil(() -> SIPProvider.registered && host.switchServer.isRegistered(NUMBER));
        assertEquals("Signup complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePasswordSmsThatPlaysSmsRetrieverHandsOverCompletesTheSignup() {
        host.switchServer.pinsBySms = true;
        SignupActivity signup = (SignupActivity) startToSignup();
        ((EditText) signup.findViewById(R.id.phone_number)).setText("01711234567");
        signup.findViewById(R.id.signup).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !host.switchServer.smsOutbox.isEmpty());
        // smsOutbox entries hold the sender at index 0 and the text at index 2.
        String sms = "<#> Your password is " + host.switchServer.smsOutbox.get(0)[2] + "\nFA+9qCX9VSu";
        TestHost.app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms), SmsRetriever.SEND_PERMISSION);
        waitUntil(() -> signup.isFinishing() && SIPProvider.registered && host.switchServer.isRegistered(NUMBER));
    }

    @Test
    public void aWrongPasswordTypedInTheDialogIsRefused() {
        SignupActivity signup = (SignupActivity) startToSignup();
        ((EditText) signup.findViewById(R.id.phone_number)).setText("01711234567");
        signup.findViewById(R.id.have_password).performClick();
        // 9999 is not the password the switch holds for NUMBER.
        signup.inputField.setText("9999");
        tap(DialogInterface.BUTTON_POSITIVE);
        advance(5);
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        assertTrue(!signup.isFinishing() && !SIPProvider.registered);
    }

    @Test
    public void theSmsSignupSendsTheImeiSmsAndCompletesOnThePasswordSms() {
        host.switchServer.config("signupNumbers", "8801999000111");
        SignupActivityWithSMS signup = (SignupActivityWithSMS) startToSignup();
        signup.<android.widget.CheckBox>findViewById(R.id.terms_checkbox).setChecked(true);
        signup.findViewById(R.id.signup).performClick();
        ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentTextMessageParams();
        assertEquals("8801999000111", sent.getDestinationAddress());
        assertEquals("IMEI:356938035643809", sent.getText());
        // the mobile network carries the SMS, from this phone's number, to the operator
        host.switchServer.onGatewaySms(NUMBER, sent.getText());
        // Gives the SMS signup 16 s of looper time for what it schedules after the SMS.
        advance(16);
        waitUntil(() -> !host.switchServer.smsOutbox.isEmpty());
        String[] password = host.switchServer.smsOutbox.get(0);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(password[0], password[2])}).putExtra("format", "3gpp");
        TestHost.app().sendBroadcast(sms);
        advance(3);
        waitUntil(() -> signup.isFinishing());
        waitUntil(() -> SIPProvider.registered && host.switchServer.isRegistered(NUMBER));
    }

    @Test
    public void theSmsSignupKeepsTheLinePickedOnAPhoneWithSeveral() {
        host.switchServer.config("signupNumbers", "8801999000111");
        SignupActivityWithSMS signup = (SignupActivityWithSMS) startToSignup();
        // Stands in for the ConfirmDialogue's answer. The picked line is expected as the username
        // unchanged, without a country code.
        signup.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("NumberPicked", "1711234567")
                .putExtra("Return Action", "PickFromMultipleContactsForMultipleLineNumbers"));
        signup.<android.widget.CheckBox>findViewById(R.id.terms_checkbox).setChecked(true);
        signup.findViewById(R.id.signup).performClick();
        advance(16);
        assertEquals("1711234567", TestHost.prefs().getString("username", ""));
    }

    @Test
    public void leavingTheSmsSignupRightAfterTheSmsEndsWhatItScheduled() {
        host.switchServer.config("signupNumbers", "8801999000111");
        startToSignup();
        ActivityController<SignupActivityWithSMS> screen = Robolectric.buildActivity(SignupActivityWithSMS.class).setup();
        screen.get().<android.widget.CheckBox>findViewById(R.id.terms_checkbox).setChecked(true);
        screen.get().findViewById(R.id.signup).performClick();
        // The screen is destroyed right after the tap; 16 s later nothing it scheduled may show a
        // dialog.
        screen.pause().stop().destroy();
        advance(16);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theCountryPickerFiltersByNameAndReturnsThePick() {
        com.elvalio.itelmobiledialer.util.CountrySelectionActivity picker =
                Robolectric.buildActivity(com.elvalio.itelmobiledialer.util.CountrySelectionActivity.class).setup().get();
        TestHost.idle();
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                ((androidx.appcompat.widget.Toolbar) picker.findViewById(R.id.toolbar)).getMenu()
                        .findItem(R.id.app_bar_search).getActionView();
        // "bangla" is expected to match exactly one country, code 880.
        search.setQuery("bangla", false);
        android.widget.ListView list = picker.findViewById(R.id.country_list);
        // A nonzero width shows the list was laid out, which the click below needs.
        assertTrue(list.getWidth() > 0);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals("880", shadowOf(picker).getResultIntent().getStringExtra("country_code"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void touchingTheIndexStripScrollsTheListToThatLetter() {
        com.elvalio.itelmobiledialer.util.CountrySelectionActivity picker =
                Robolectric.buildActivity(com.elvalio.itelmobiledialer.util.CountrySelectionActivity.class).setup().get();
        TestHost.idle();
        android.widget.ListView index = picker.findViewById(R.id.lvIndex);
        android.widget.ListView list = picker.findViewById(R.id.country_list);
        // Action 0 is ACTION_DOWN. y at 13.5/27 of the height is the middle of row 14 of 27, and N
        // is the 14th letter.
        index.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 5, index.getHeight() * 13.5f / 27, 0));
        TestHost.idle();
        assertEquals("N", ((com.elvalio.itelmobiledialer.util.Country) list.getItemAtPosition(list.getFirstVisiblePosition())).name.substring(0, 1));
    }

    @Test
    public void theConfirmDialogueReturnsThePickedNumber() {
        Intent ask = new Intent(TestHost.app(), com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue.class)
                .putExtra("Action", "PickFromMultipleContactsForMultipleLineNumbers")
                .putExtra("Numbers", new String[]{"1711000001", "1811000002"});
        Activity dialogue = Robolectric.buildActivity(com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue.class, ask)
                .setup().get();
        android.widget.ListView list = dialogue.findViewById(R.id.confirm_numbers);
        dialogue.findViewById(R.id.confirm_ok).performClick();
        assertTrue("nothing picked yet: it stays", !dialogue.isFinishing());
        // populateItems creates the rows, so child 1 is the second number.
        shadowOf(list).populateItems();
        ((android.widget.CheckBox) list.getChildAt(1).findViewById(R.id.confirm_check)).setChecked(true);
        dialogue.findViewById(R.id.confirm_ok).performClick();
        assertEquals("1811000002", shadowOf(dialogue).getResultIntent().getStringExtra("NumberPicked"));
    }

    /** An SMS-DELIVER PDU from a numeric sender with a UCS-2 body. */
    private static byte[] pdu(String from, String body) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // SMSC length 0: no service centre address follows.
        out.write(0);
        // First octet 0x04: SMS-DELIVER with no more messages to send.
        out.write(0x04);
        // The address length counts digits, not octets.
        out.write(from.length());
        // Type of address 0x81: unknown type, ISDN numbering plan.
        out.write(0x81);
        // Digits go in swapped pairs, with an odd count padded by F; "8801" becomes 0x88 0x10.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // TP-PID 0, then DCS 0x08 for UCS-2.
        out.write(0);
        out.write(0x08);
        // Seven timestamp octets, all 0x11.
        for (int i = 0; i < 7; i++) {
            out.write(0x11);
        }
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The length is one byte counting UTF-16BE octets, so bodies over 255 bytes wrap.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
