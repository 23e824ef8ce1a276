package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.StartApp;
import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class DialerStartTest {
    private TestHost host;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        // root is set only by tests that reached the dialer. It is finished and idled so its
        // teardown runs before the host stops.
        if (root != null) {
            root.finish();
            TestHost.idle();
        }
        host.stop();
    }

    private ITelMobileDialerGUI startRegistered() {
        host.useAccount("8801711000001", "secret", 12.5);
        root = TestHost.startRegistered();
        return (ITelMobileDialerGUI) root.getCurrentActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theStartReachesTheDialPadRegisteredWithTheSwitchBalance() {
        ITelMobileDialerGUI dialPad = startRegistered();
        // The balance is shown with two decimals, so 12.5 becomes "12.50".
        waitUntil(() -> text(dialPad, R.id.balance).equals("Balance: 12.50 USD"));
        assertEquals("Registered", text(dialPad, R.id.display_status));
        assertEquals("iTel Demo", text(dialPad, R.id.operator_name));
        assertTrue(dialPad.findViewById(R.id.call_button).isEnabled());
    }

    @Test
    public void theStartFindsAnEncoderColourFormatWhenTheCapabilitiesCannotBeRead() {
        android.media.MediaCodecInfo.CodecCapabilities caps = org.robolectric.shadows.MediaCodecInfoBuilder
                .CodecCapabilitiesBuilder.newBuilder().setMediaFormat(android.media.MediaFormat.createVideoFormat("video/avc", 320, 240))
                .setIsEncoder(true).setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[0])
                .setColorFormats(new int[] {21}).build();
        // With colorFormats null, reading the capabilities fails, and the app has to find a format
        // some other way.
        caps.colorFormats = null; // reading them throws
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.test.avc.encoder").setIsEncoder(true).setCapabilities(caps).build());
        // as on a phone, the AVC decoder refuses to be set up as an encoder
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("video/avc", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(64, 64,
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(android.media.MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        throw new IllegalStateException("not an encoder");
                    }
                }));
        startRegistered();
        waitUntil(() -> TestHost.prefs().contains("video_available_mediacodec_colorformat_for_h264"));
        // The value is stored as a string, and 21 is the only format the encoder listed.
        assertEquals("21", TestHost.prefs().getString("video_available_mediacodec_colorformat_for_h264", ""));
    }

    /** Follows the screens the app starts until one shows the country its server offers. */
    private void waitForCountry(int spinner) {
        // An array lets the lambda keep the screen it has followed to between polls.
        Activity[] screen = {root};
        waitUntil(() -> (screen[0] = StartApp.followStarts(screen[0])).findViewById(spinner) != null
                && "Bangladesh".equals(String.valueOf(((Spinner) screen[0].findViewById(spinner)).getSelectedItem())));
    }

    @Test
    public void theMenuOffersAndReachesEveryServerTheConfigNames() throws Exception {
        host.startOperatorServers();
        startRegistered();
        // The menu is built and prepared by hand. For a registered user every item must end up
        // visible.
        Menu menu = new RoboMenu(root);
        root.onCreateOptionsMenu(menu);
        root.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).isVisible());
        }
        root.onOptionsItemSelected(menu.findItem(R.id.menu_money_transfer));
        waitForCountry(R.id.money_country);
        root.onOptionsItemSelected(menu.findItem(R.id.menu_top_up));
        // Top-up opens a list first, and its "new" button leads to the screen with the country
        // spinner.
        StartApp.followStarts(root).findViewById(R.id.topup_new_button).performClick();
        waitForCountry(R.id.topup_country_spinner);
    }

    @Test
    public void typingANumberShowsItsRateAndDuration() {
        // At 0.05 per minute, a balance of 12.5 gives 12.5 / 0.05 = 250 minutes.
        host.switchServer.rates.put("4420", 0.05);
        ITelMobileDialerGUI dialPad = startRegistered();
        ViewGroup keypad = dialPad.findViewById(R.id.keypad);
        for (int digit : new int[]{4, 4, 2, 0, 7}) {
            // The keys sit in rows of three. Digits 1 to 9 are at index digit - 1 and 0 is at
            // index 10, for example 4 → index 3 → row 1, column 0.
            int index = digit == 0 ? 10 : digit - 1;
            ((ViewGroup) keypad.getChildAt(index / 3)).getChildAt(index % 3).performClick();
        }
        assertEquals("44207", dialPad.getNumber());
        waitUntil(() -> text(dialPad, R.id.duration).equals("Duration: 250 min"));
        assertEquals("Rate: 0.05 USD/min", text(dialPad, R.id.rate));
    }

    /** Counts the tone generators released, so a test sees a key's tone cut off at once. */
    @Implements(android.media.ToneGenerator.class)
    public static class ToneGeneratorShadow extends ShadowToneGenerator {
        /**
         * This is static because Robolectric creates the shadow instances. Each test resets it.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    @Config(shadows = ToneGeneratorShadow.class)
    public void aKeyPressPlaysItsToneWithoutCuttingItOff() {
        ITelMobileDialerGUI dialPad = startRegistered();
        // It is reset after the start so that releases during startup are not counted.
        ToneGeneratorShadow.released = 0;
        ((ViewGroup) ((ViewGroup) dialPad.findViewById(R.id.keypad)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("released while its 150 ms play", 0, ToneGeneratorShadow.released);
    }

    @Test
    public void rateAnswersForANumberNoLongerTypedAreDropped() {
        ITelMobileDialerGUI dialPad = startRegistered();
        java.util.List<String> answers = new java.util.ArrayList<>();
        LocalBroadcastManager.getInstance(dialPad).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("rate_duration")) {
                    answers.add(intent.getStringExtra("number"));
                }
            }
        }, new IntentFilter(DialerService.GUI_ACTION));
        // 447912 and then six deletes give the numbers 44791, 4479, 447, 44, 4 and an empty one.
        // Answers for all but the empty number still arrive.
        dialPad.setNumber("447912");
        for (int i = 0; i < 6; i++) {
            dialPad.findViewById(R.id.delete_button).performClick();
        }
        waitUntil(() -> answers.size() == 6); // for 447912 and each number left while deleting
        // Every answer is for a number no longer typed, so rate and duration must stay blank.
        assertEquals("", text(dialPad, R.id.rate));
        assertEquals("", text(dialPad, R.id.duration));
    }

    @Test
    public void aPlainDenialExplainsAndAsksAgain() {
        host.useAccount("8801711000001", "secret", 12.5);
        TestHost.allowPermissions();
        // A denial with the rationale flag set should lead to the explaining dialog, not to the
        // settings dialog.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        StartUpActivtiy start = Robolectric.buildActivity(StartUpActivtiy.class).setup().get();
        Activity asking = StartApp.followStarts(start);
        shadowOf(asking.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        TestHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Some permissions were denied.", shadowOf(dialog).getMessage().toString());
        // Permissions are allowed before pressing, so the renewed request succeeds.
        TestHost.allowPermissions();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Assigning root lets tearDown finish the dialer this test reached.
        root = (RootActivity) StartApp.followStarts(start); // asked again, allowed: on to the dialer
    }

    @Test
    public void theOperatorCodeDialogStoresTheCode() {
        ITelMobileDialerGUI dialPad = startRegistered();
        dialPad.showOpCodeDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("4242");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals("4242", TestHost.prefs().getString("op_code", ""));
    }

    @Test
    public void registrationCommandsReachTheSwitchAndTheScreen() {
        ITelMobileDialerGUI dialPad = startRegistered();
        // Unregistering must reach both the switch and the call button.
        TestHost.command("send_unregister", "");
        waitUntil(() -> !host.switchServer.isRegistered("8801711000001"));
        waitUntil(() -> !dialPad.findViewById(R.id.call_button).isEnabled());
        // The balance changes while unregistered, so seeing 3.00 proves that registering again
        // fetched the balance anew.
        host.accounts.get("8801711000001").balance = 3;
        TestHost.command("send_register", "");
        TestHost.command("GET_REGISTRATION_STATUS", "");
        waitUntil(() -> text(dialPad, R.id.balance).equals("Balance: 3.00 USD"));
        assertEquals("Registered", text(dialPad, R.id.display_status));
    }

    @Test
    public void aPermissionDeniedForGoodShowsTheSettingsDialog() {
        // No rationale flag is set here, so the denial counts as final and the app points to its
        // settings page.
        TestHost.allowPermissions();
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        StartUpActivtiy start = Robolectric.buildActivity(StartUpActivtiy.class).setup().get();
        Activity asking = StartApp.followStarts(start);
        int code = shadowOf(asking).getLastRequestedPermission().requestCode;
        asking.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permissions needed", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                shadowOf(start).getNextStartedActivityForResult().intent.getAction());
        // The start screen must stay open to receive the result from settings.
        assertFalse(start.isFinishing());
    }
}
