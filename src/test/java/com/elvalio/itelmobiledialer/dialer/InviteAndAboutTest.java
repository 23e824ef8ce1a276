package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestContacts;
import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu's invite and about screens of a registered user. */
@RunWith(RobolectricTestRunner.class)
public class InviteAndAboutTest {
    private TestHost host;
    private ActivityController<RootActivity> root;

    @Before
    public void registered() throws Exception {
        host = new TestHost();
        // The about screen must show this configured website.
        host.switchServer.setConfig("operatorWebsite", "www.itel.example");
        host.useAccount("8801711000001", "secret", 12.50);
        root = Robolectric.buildActivity(RootActivity.class).setup();
        // The test waits for registration so that the invite screen can show the balance and the
        // registered status.
        TestHost.waitUntil(() -> SIPProvider.registered);
        TestContacts.install();
        // The numbers are in three different forms. The invitations expect the first two as
        // 8801711000002 and 8801711000003.
        TestContacts.add(1, "Rahim", 0, "+880 1711-000002");
        TestContacts.add(2, "Karim", 0, "01711000003");
        TestContacts.add(3, "Anna", 0, "8801711000004");
    }

    @After
    public void stop() {
        root.pause().stop().destroy();
        host.stop();
    }

    /**
     * This clicks the item on root, checks which activity it asks for, and starts that activity
     * with the same intent.
     */
    private <T extends Activity> T open(int menuItem, Class<T> type) {
        ShadowActivity shadow = shadowOf((Activity) root.get());
        shadow.clickMenuItem(menuItem);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static AlertDialog click(InviteFriendsActivity invite, int button) {
        invite.findViewById(button).performClick();
        TestHost.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        TestHost.idle();
    }

    @Test
    public void tickedContactsGetTheInvitationThroughTheSwitch() {
        InviteFriendsActivity invite = open(R.id.menu_invite, InviteFriendsActivity.class);
        TextView info = (TextView) invite.findViewById(R.id.info);
        TestHost.waitUntil(() -> info.getText().toString().equals("Balance: 12.50 USD"));
        assertEquals(R.drawable.status_registered,
                shadowOf(invite.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId());

        ListView list = (ListView) ((ViewGroup) invite.findViewById(R.id.invite_pager)).getChildAt(0);
        TestHost.waitUntil(() -> list.getChildCount() == 3);
        // The list is in name order, so Anna comes first and rows 1 and 2 are Karim and Rahim.
        assertEquals("Anna", ((TextView) list.getChildAt(0).findViewById(R.id.invite_contact_name)).getText());
        list.getChildAt(1).findViewById(R.id.invite_contact_check).performClick();
        list.getChildAt(2).findViewById(R.id.invite_contact_check).performClick();

        press(click(invite, R.id.invite_button), DialogInterface.BUTTON_POSITIVE);
        assertTrue(invite.isFinishing());
        String text = invite.getString(R.string.sms_content);
        // The order of the two SMS is not fixed, so only their presence is checked.
        TestHost.waitUntil(() -> host.switchServer.smsLog.size() == 2);
        assertTrue(host.switchServer.smsLog.contains("8801711000001>8801711000002:" + text));
        assertTrue(host.switchServer.smsLog.contains("8801711000001>8801711000003:" + text));
    }

    @Test
    public void oneTypedNumberBySmsAndAnAddressByEmail() {
        InviteFriendsActivity invite = open(R.id.menu_invite, InviteFriendsActivity.class);
        AlertDialog sms = click(invite, R.id.invite_sms_button);
        ((EditText) shadowOf(sms).getView()).setText("01711000009");
        // The typed local number 01711000009 must go out as 8801711000009.
        press(sms, DialogInterface.BUTTON_POSITIVE);
        TestHost.waitUntil(() -> host.switchServer.smsLog.size() == 1);
        assertEquals("8801711000001>8801711000009:" + invite.getString(R.string.sms_content),
                host.switchServer.smsLog.get(0));

        AlertDialog email = click(invite, R.id.invite_email_button);
        ((EditText) shadowOf(email).getView()).setText("friend@example.com");
        press(email, DialogInterface.BUTTON_POSITIVE);
        // The email is handed to another app through ACTION_SEND rather than sent through the
        // switch.
        Intent send = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"friend@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(invite.getString(R.string.email_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(invite.getString(R.string.email_content), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheAppAndItsOperator() {
        AboutActivity about = open(R.id.menu_about, AboutActivity.class);
        assertEquals("iTel Mobile Dialer", text(about, R.id.about_app_name));
        assertEquals("Version 4.0.5", text(about, R.id.about_version));
        assertEquals("iTel Demo", text(about, R.id.about_operator_name));
        assertEquals("www.itel.example", text(about, R.id.about_operator_website));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
