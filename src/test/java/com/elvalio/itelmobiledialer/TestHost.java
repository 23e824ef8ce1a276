package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import stubs.Accounts;
import stubs.BillingServer;
import stubs.ImageServer;
import stubs.MoneyServer;
import stubs.SwitchServer;
import stubs.TopUpServer;

/** The host's part in tests and in the start: stand-in servers on loopback and the app's settings. */
public final class TestHost {
    /**
     * One account book, shared by the switch and all operator servers.
     */
    public final Accounts accounts = new Accounts();
    public final SwitchServer switchServer;
    /** The operator's other servers, once started. */
    public TopUpServer topUp;
    public MoneyServer money;
    public BillingServer billing;
    public ImageServer images;

    /**
     * Static state survives between tests in one JVM, so it is reset before the switch and app
     * start.
     */
    public TestHost() throws Exception {
        // singletons of a previous app instance in this JVM go
        ReflectionHelpers.setStaticField(com.elvalio.itelmobiledialer.util.NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.karumi.dexter.Dexter.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(com.elvalio.itelmobiledialer.media.AudioPlayerThread.class, "instance", null);
        SIPProvider.registered = false;
        com.elvalio.itelmobiledialer.util.DialerStatus.setReady(false);
        DialerService.subscriptionMap = null;
        DialerService.subscribedNumbers = null;
        // Built only after the resets, so it sees a fresh app state.
        switchServer = new SwitchServer(accounts);
        // the phone's default ringtone, which an incoming call plays
        android.net.Uri tone = android.net.Uri.parse("file:///system/media/audio/ringtones/ring.ogg");
        // ShadowMediaPlayer needs media info registered for each data source the app may play;
        // both the explicit tone and DEFAULT_RINGTONE_URI get 3000 ms duration and no preparation
        // delay.
        android.provider.Settings.System.putString(app().getContentResolver(), android.provider.Settings.System.RINGTONE,
                tone.toString());
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(app(), tone),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(app(), android.provider.Settings.System.DEFAULT_RINGTONE_URI),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // commit writes at once, so the app reads the switch address on its first start.
        prefs().edit().putString("config_server", switchServer.address()).commit();
    }

    /** Starts the top-up, money, billing and image servers on the switch's account book, named in its config. */
    public void startOperatorServers() throws Exception {
        String loopback = java.net.InetAddress.getLoopbackAddress().getHostAddress();
        topUp = new TopUpServer(accounts);
        topUp.addCountry(880, "Bangladesh", "BDT", "0.009");
        topUp.addOperator(880, 1, "Grameenphone");
        topUp.addService(1, 11, "Prepaid");
        money = new MoneyServer(accounts);
        money.addCountry(880, "Bangladesh", "BDT", 0.10, 100, 25000);
        money.addRate(880, "USD", 110);
        money.addService(880, "bKash", "Cash out");
        billing = new BillingServer(accounts);
        billing.addCard("4111222233", "S-100", "5");
        images = new ImageServer();
        String[] files = {"background.png", "splash.png", "icon.png"};
        for (int i = 0; i < files.length; i++) { // the operator's images for the code the app holds
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            // Widths of 16, 32 and 64 px make the three files differ in bytes.
            javax.imageio.ImageIO.write(new BufferedImage(16 << i, 16, BufferedImage.TYPE_INT_RGB), "png", png);
            // Keyed by whatever op_code the app holds now, so this must run after the app has
            // stored it.
            images.put(prefs().getString("op_code", ""), files[i], png.toByteArray());
        }
        // Ports and URLs come from the servers just started; the switch hands these entries to the
        // app as its config.
        String[][] entries = {{"TOPUP", "1"}, {"mobileTopUpServerIP", loopback},
                {"mobileTopUpServerPort", "" + topUp.getPort()}, {"moneyTransferIP", loopback},
                {"moneyTransferPort", "" + money.getPort()}, {"billingUrl", billing.url()},
                {"enableCustomization", "1"}, {"imageChecksum", "1"}, {"imageDownloadURL", images.address()}};
        for (String[] entry : entries) {
            switchServer.setConfig(entry[0], entry[1]);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /** An account the switch holds, stored in the app as a completed signup leaves it. */
    public void useAccount(String number, String password, double balance) {
        accounts.add(number, password, balance, "USD");
        // commit, not apply, so the values are on disk before the app starts.
        prefs().edit().putString("username", number).putString("phone", number).putString("password", password).commit();
    }

    /** What the app asks for (the start and the SMS signup), allowed as a user tapping Allow would. */
    public static void allowPermissions() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS,
                android.Manifest.permission.RECEIVE_BOOT_COMPLETED, android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CALL_PHONE, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.SEND_SMS, android.Manifest.permission.RECEIVE_SMS);
    }

    /** The start with an account: permissions allowed, StartUpActivtiy launched, until the app is registered. */
    public static com.elvalio.itelmobiledialer.dialer.RootActivity startRegistered() {
        allowPermissions();
        // followStarts chases each started activity to the final screen.
        android.app.Activity screen = StartApp.followStarts(org.robolectric.Robolectric
                .buildActivity(com.elvalio.itelmobiledialer.dialer.StartUpActivtiy.class).setup().get());
        waitUntil(() -> SIPProvider.registered);
        // Throws ClassCastException if the start ends on a screen other than RootActivity.
        return (com.elvalio.itelmobiledialer.dialer.RootActivity) screen;
    }

    /** A command to the service, as the screens send it. */
    public static void command(String key, Object value) {
        Intent intent = new Intent(DialerService.COMMAND_ACTION);
        // Only a String[] or String value works; any other type throws ClassCastException.
        if (value instanceof String[]) {
            intent.putExtra(key, (String[]) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
        // Runs the receivers before returning, so callers see the command's effect.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Wall-clock limit: idle does not advance the looper clock, so the sleep lets background
        // threads make progress.
        long until = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs the work posted by the step that made the condition true.
        idle();
    }

    /** Creates the services the app started, as Android would (Robolectric only records the start). */
    public static void runStartedServices() {
        Intent started;
        // Drains the queue, so services started by another service's create or startCommand are
        // also run.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(DialerService.class.getName())) {
                // RootActivity binds it: the running one gets the start
                DialerService running = runningDialerService();
                if (running != null) {
                    running.onStartCommand(started, 0, 1);
                }
                // A DialerService start is never built fresh; with none bound, it is dropped.
                continue;
            }
            try {
                Class<? extends android.app.Service> type =
                        Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class);
                org.robolectric.Robolectric.buildService(type, started).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** The dialer service RootActivity has bound, or null. */
    public static DialerService runningDialerService() {
        for (android.content.ServiceConnection connection : shadowOf(app()).getBoundServiceConnections()) {
            if (connection.getClass().getSimpleName().equals("DialerServiceConnection")) {
                // Reads the private fields "owner" and "service" by name, so renaming either
                // breaks this lookup.
                return ReflectionHelpers.getField(ReflectionHelpers.getField(connection, "owner"), "service");
            }
        }
        return null;
    }

    /** The app's run ends: its dialer service stops (its threads would outlive the test), then the servers. */
    public void stop() {
        DialerService service = runningDialerService();
        // Stops the SIP threads first so they do not keep working against a switch that is
        // shutting down.
        if (service != null && service.sipProvider != null) {
            service.sipProvider.setActive(false);
        }
        switchServer.stop();
        // Operator servers exist only after startOperatorServers.
        if (topUp != null) {
            try {
                topUp.close();
                money.close();
            } catch (java.io.IOException ignored) {
            }
            billing.close();
            images.stop();
        }
    }
}
