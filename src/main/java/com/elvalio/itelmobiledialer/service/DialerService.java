package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.media.CallAlertPlayer;
import com.elvalio.itelmobiledialer.media.CallEngine;
import com.elvalio.itelmobiledialer.service.fcm.FCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.signalling.PresenceManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AnalyticsTracker;
import com.elvalio.itelmobiledialer.util.MultiValueMap;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.SubscriptionUtil;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The dialer's engine host: runs the SIPProvider, takes the screens' commands (CommandReceiver on
 * "com.elvalio.itelmobiledialer.dialerguiintent") and tells the screens what changed on GUI_ACTION,
 * with the com.elvalio.itelmobiledialer.message.* extras.
 */
public class DialerService extends Service {
    public static final String COMMAND_ACTION = "com.elvalio.itelmobiledialer.dialerguiintent";
    public static final String GUI_ACTION = "com.elvalio.itelmobiledialer.message";
    public static final String CALL_ACTION = "com.elvalio.itelmobiledialer.callstate";
    /** Sent once the switch's config is applied, for what the screens read of it at onCreate. */
    public static final String CONFIG_ACTION = "com.elvalio.itelmobiledialer.config";
    public static final String SKIP_OUTGOING_ACTION = "com.elvalio.itelmobiledialer.skip_outgoing_call";
    private static final String MESSAGE = "com.elvalio.itelmobiledialer.message.";

    public enum Dialer {
        SILVER,
        PLATINUM
    }

    public static Dialer dialerType = Dialer.SILVER;
    public static int networkType;
    public static Context appContext;
    // number -> contact names of the numbers whose presence is followed
    public static volatile MultiValueMap<String, String> subscriptionMap;
    @SuppressWarnings("rawtypes")
    public static volatile List subscribedNumbers;
    /**
     * Threads that need the roster wait on this lock; loadSubscriptionMap wakes them once
     * subscriptionMap is set.
     */
    public static final Object subscriptionLock = new Object();
    public static boolean skipNextOutgoingCall;
    public static boolean interceptOutgoingCalls = true;
    // the call state last shown, for an in-call screen that comes up after it
    public static int shownCallState;

    public volatile SIPProvider sipProvider;
    public StunInfo config;
    public Handler handler;
    public ExecutorService executor;
    public SharedPreferences preferences;
    Runnable signupRunnable;
    Runnable voiceCallRunnable;
    Runnable pinVerificationRunnable;
    Runnable changeStatusRunnable;
    AlarmManager alarmManager;
    PendingIntent alarmIntent;
    SIPProvider presenceHandler;
    PresenceManager presenceManager;
    long lastChangeTime;
    long lastSyncTime;
    long syncInterval = 10000;
    boolean statusNotificationShown;
    CallEngine callEngine;
    private CallAlertPlayer alertPlayer;

    private final IBinder binder = new LocalBinder();
    private CommandReceiver commandReceiver;
    private ConnectivityReceiver connectivityReceiver;
    private ScreenStateReceiver screenStateReceiver;
    private OutgoingCallReceiver outgoingCallReceiver;
    private OutgoingFlagReceiver outgoingFlagReceiver;
    private ContactsObserver contactsObserver;
    /**
     * Set on the caller's thread and read on the thread that stops the provider, hence volatile.
     */
    private volatile boolean restartPending;
    private String balanceText = "";
    private String statusText = "";
    private boolean registeredState;

    public final class LocalBinder extends Binder {
        public DialerService getService() {
            return DialerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Runnables posted here run on the main thread, whichever provider thread posts them.
        handler = new Handler(Looper.getMainLooper());
        // A cached pool gives each task its own thread, so a slow config request does not hold up
        // the roster load.
        executor = Executors.newCachedThreadPool();
        config = SIPProvider.getConfig();
        signupRunnable = new SignupRequestRunnable(this);
        voiceCallRunnable = new VoiceCallRequestRunnable(this);
        pinVerificationRunnable = new SendTempPinRunnable(this);
        changeStatusRunnable = new PresenceStatusUpdater(this);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same PendingIntent each time, so a new alarm replaces a pending one. It brings the
        // service back with "pause_registration", handled in onStartCommand.
        alarmIntent = PendingIntent.getService(this, 0, new Intent(this, DialerService.class)
                .putExtra("pause_registration", ""), PendingIntent.FLAG_IMMUTABLE);
        statusText = getString(R.string.registering);

        commandReceiver = new CommandReceiver(this);
        // Commands come as local broadcasts, delivered only within this process; the receivers
        // below take system-wide broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter(COMMAND_ACTION));
        connectivityReceiver = new ConnectivityReceiver(this);
        register(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        screenStateReceiver = new ScreenStateReceiver(this);
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        register(screenStateReceiver, screen);
        outgoingCallReceiver = new OutgoingCallReceiver(this);
        register(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        outgoingFlagReceiver = new OutgoingFlagReceiver(this);
        register(outgoingFlagReceiver, new IntentFilter(SKIP_OUTGOING_ACTION));
        contactsObserver = new ContactsObserver(this);
        // true: changes under any descendant of the contacts URI notify as well.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

        callEngine = new CallEngine(this, preferences);
        // Posted from onCreate, so it runs on the main thread after onCreate returns.
        handler.post(new DialerInitRunnable(this));
        alertPlayer = new CallAlertPlayer(this);
        executor.execute(new SubscriptionMapLoader(this));
        startService(new Intent(this, CommonDataLoaderService.class));
        startService(new Intent(this, FCMRegistrationIntentService.class));
        new GcmRegistrationHelper(this).register();
        // statusNotificationShown is set only after the foreground notification exists, so
        // setStatusText updates it only from then on.
        NotificationHelper.getInstance(this).startForegroundNotification(this);
        statusNotificationShown = true;
        // Last: the provider's threads call back into the handler, executor, config and receivers
        // set up above.
        startNewProvider();
    }

    private void register(android.content.BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a receiver registered at run time must state whether it is exported; older
        // releases lack the three-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /** The phone's contacts become the presence roster SubscriptionThread follows. */
    void loadSubscriptionMap() {
        // A number stored under several contacts collects every contact's name.
        MultiValueMap<String, String> map = new MultiValueMap<>();
        for (String number : SubscriptionUtil.getContactNumbers(this)) {
            map.add(number, SubscriptionUtil.lookupContact(this, number));
        }
        // subscribedNumbers is reset before the map is published, and the map is set before the
        // waiters are woken, so a woken thread sees both.
        subscribedNumbers = new ArrayList<>();
        subscriptionMap = map;
        synchronized (subscriptionLock) {
            subscriptionLock.notifyAll();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY brings the service back with a null intent after it is killed, hence the
        // null checks.
        if (intent != null && intent.hasExtra("got_push")) {
            executor.execute(new PushWakeRunnable(this, intent));
        } else if (intent != null && intent.hasExtra("pause_registration")) {
            handler.post(new PauseRegistrationRunnable(this));
        } else if (intent != null && intent.hasExtra("call_normally")) {
            // The number goes to the phone's own calling app. A service has no task, so NEW_TASK
            // is needed.
            handler.post(new StartCallRunnable(this, new Intent(Intent.ACTION_CALL,
                    Uri.fromParts("tel", intent.getStringExtra("call_normally"), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        }
        // Restarted after being killed, with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(screenStateReceiver);
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(outgoingFlagReceiver);
        getContentResolver().unregisterContentObserver(contactsObserver);
        // No provider, nothing to stop.
        if (sipProvider != null) {
            new ProviderToggleThread(this).start();
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------- the provider's life cycle

    private void startNewProvider() {
        // A new SIPProvider every time: a stopped one has shut down its sender, so it cannot be
        // started again.
        sipProvider = new SIPProvider(this);
        presenceHandler = sipProvider;
        // Both are taken from the new provider, so neither points at a stopped one.
        presenceManager = sipProvider.presenceManager;
        new ProviderStartThread(this).start();
    }

    /** Called by the provider once its link to the switch is up: its receive loop starts. */
    public void onProviderStarted() {
        // runProvider blocks until the provider stops, so the receive loop needs a thread of its
        // own.
        new ProviderRunThread(this).start();
        // The config is read here, after startProvider filled it. The website is always sent
        // empty.
        sendGuiMessage(MESSAGE + "update_operator_name", config.operatorName.toString());
        sendGuiMessage(MESSAGE + "update_operator_website", "");
        handler.post(new ConfigAppliedRunnable(this));
    }

    /** Called by the provider when it has stopped. */
    public void onProviderStopped() {
        // A stop restarts only when restartSipProvider asked for it; a plain stop starts nothing.
        if (restartPending) {
            restartPending = false;
            startNewProvider();
        }
    }

    public void restartSipProvider() {
        // With no running provider, a new one starts at once.
        if (sipProvider == null || !sipProvider.isRunning()) {
            startNewProvider();
            return;
        }
        // Otherwise the new provider starts from onProviderStopped, after the old one has stopped,
        // so two never run at once.
        restartPending = true;
        new ProviderToggleThread(this).start();
    }

    public void startRegistration() {
        if (sipProvider == null) {
            return;
        }
        // Resuming needs a running provider with a switch address; canResumeRegistration checks
        // both.
        if (sipProvider.isRegistrationPaused() && sipProvider.canResumeRegistration()) {
            sipProvider.resumeRegistration();
        }
        // Forces one REGISTER at the next cycle, paused or not.
        sipProvider.refresh();
    }

    public void pauseRegistration() {
        // Registration is never paused while a call is in any state but idle.
        if (sipProvider != null && sipProvider.getCallState() == SIPProvider.CALL_IDLE) {
            sipProvider.pauseRegistration();
        }
    }

    /** Pauses registration and asks the config service again in the background. */
    public void pauseRegistrationAndSendStunRequest() {
        pauseRegistration();
        new BackgroundTask(new DialerServiceHolder(this)).executeOnExecutor(executor);
    }

    /** With the screen off, registration pauses after a minute unless the screen comes back. */
    public void onScreenOff() {
        if (alarmManager != null) {
            // Fires a minute after screen off and wakes the device; another screen off replaces
            // the pending alarm.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, alarmIntent);
        }
    }

    public void onNetworkChanged() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager or operator name gives "", and so networkType 0.
        String operator = tm == null || tm.getNetworkOperatorName() == null ? ""
                : tm.getNetworkOperatorName().toLowerCase();
        boolean wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        // Two operator names get a pair of codes each, Wi-Fi first; any other operator gives 0.
        if (operator.contains("etisalat")) {
            networkType = wifi ? 100 : 101;
        } else if (operator.startsWith("du")) {
            networkType = wifi ? 107 : 104;
        } else {
            networkType = 0;
        }
        AnalyticsTracker.getInstance(this).logEventWithParams("network_changed");
        // Only a connected network with a provider leads to the provider being poked; a lost
        // network only changes networkType.
        if (sipProvider != null && info != null && info.isConnected()) {
            handler.post(new ProviderRunnable(this));
        }
    }

    // ---------------------------------------------------------------- commands from the screens

    public String getOwnNumber() {
        return preferences.getString("username", "");
    }

    /** Puts a number on the dial pad. */
    public void showNumber(String number) {
        sendGuiMessage(MESSAGE + "update_number", number);
    }

    /** Calls a number (type 0 voice, 1 video); an empty number answers the ringing call. */
    public void startCall(String number, int type) {
        if (sipProvider == null) {
            return;
        }
        // An empty or null number answers the ringing call instead of dialling.
        if (number == null || number.length() == 0) {
            sipProvider.answerCall();
        } else if (SIPProvider.registered) {
            // Only digits, '*', '#' and '+' are kept, e.g. "+44 (20) 7946-0000" becomes
            // "+442079460000".
            sipProvider.startCall(number.replaceAll("[^0-9*#+]", ""), type);
        } else {
            // The toast is posted to the main thread, whichever thread asked for the call.
            handler.post(new ToastRunnable(this, getString(R.string.not_registered)));
        }
    }

    public void rejectCall() {
        if (sipProvider != null) {
            sipProvider.rejectCall();
        }
    }

    public void startSms(String number) {
        startActivity(new Intent(this, com.elvalio.itelmobiledialer.dialer.ComposeActivity.class)
                .putExtra("number", number).putExtra("sms", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void startIms() {
        startActivity(new Intent(this, com.elvalio.itelmobiledialer.dialer.ComposeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void getRateDuration(String number) {
        if (sipProvider != null && SIPProvider.registered) {
            sipProvider.requestRateDuration(number);
        }
    }

    /** Signs in with an existing account: its number and password, then registration. */
    public void checkPinValidity(String pin, String password) {
        // The PIN serves as both the account number and the phone number.
        preferences.edit().putString("username", pin).putString("phone", pin).putString("password", password).commit();
        startRegistration();
    }

    // ---------------------------------------------------------------- what the engine tells the screens

    private void sendGuiMessage(String key, Object value) {
        Intent intent = new Intent(GUI_ACTION);
        // Only Boolean and String values fit: any other type throws ClassCastException. null goes
        // out as a null String extra.
        if (value instanceof Boolean) {
            intent.putExtra(key, (Boolean) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void setBalanceText(String text) {
        balanceText = text;
        sendGuiMessage(MESSAGE + "update_balance", text);
    }

    public void setRegistered(boolean registered) {
        // The contacts sync is asked for only when registration comes up, not on each renewal's
        // 200.
        if (registered && !registeredState) {
            requestContactsSync();
        }
        registeredState = registered;
        sendGuiMessage(MESSAGE + "update_registration_image", registered);
        sendGuiMessage(MESSAGE + "enable_call_button", registered);
    }

    /** The user's account on the phone: ContactsSyncAdapterService adds the app users to its contacts under it. */
    private void requestContactsSync() {
        // Registration implies a non-empty username, since sendRegister sends nothing without one,
        // and Account rejects an empty name. If the account already exists, addAccountExplicitly
        // returns false and the sync is still requested.
        Account account = new Account(preferences.getString("username", ""), ContactsSyncAdapterService.ACCOUNT_TYPE);
        AccountManager.get(this).addAccountExplicitly(account, null, null);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
    }

    public void setStatusText(String text) {
        statusText = text;
        sendGuiMessage(MESSAGE + "update_display_status", text);
        // Only once onCreate has put up the foreground notification.
        if (statusNotificationShown) {
            updateStatusNotification();
        }
    }

    public void updateStatusNotification() {
        // The status alone while the balance is empty; otherwise, for example, "Registered -
        // Balance: 5 USD".
        NotificationHelper.getInstance(this).updateForegroundNotification(this, statusText
                + (balanceText.length() > 0 ? " - " + balanceText : ""));
    }

    /** The switch's rate and duration for the number it was asked about. */
    public void showRateDuration(String number, String text) {
        Intent intent = new Intent(GUI_ACTION);
        intent.putExtra("rate_duration", text);
        intent.putExtra("number", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The call timer of the running call, for the in-call screen. */
    public void showDuration(String text) {
        Intent intent = new Intent(CALL_ACTION);
        intent.putExtra("duration", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** A call changed state: the in-call screen and the call notifications follow it. */
    public void onCallState(int state, String number) {
        // Called from the provider's threads.
        handler.post(new CallStateRunnable(this, state, number));
    }

    void showCallState(int state, String number) {
        // Set before the in-call screen is started, so a screen coming up reads the current state.
        shownCallState = state;
        NotificationHelper notifications = NotificationHelper.getInstance(this);
        if (state == SIPProvider.CALL_INCOMING) {
            alertPlayer.startAlert();
            notifications.showIncomingCallNotification(number);
            showCallScreen(state, number);
        } else if (state == SIPProvider.CALL_CALLING) {
            showCallScreen(state, number);
        } else if (state == SIPProvider.CALL_CONNECTED) {
            // The alert is stopped only if it is still ringing.
            if (CallAlertPlayer.ringing) {
                alertPlayer.stopAlert(true);
            }
            notifications.cancelIncomingCallNotification();
            notifications.showRunningCallNotification(number);
        } else if (state == SIPProvider.CALL_ENDED) {
            if (CallAlertPlayer.ringing) {
                alertPlayer.stopAlert(false);
            }
            // finishCall sets the log type before it announces CALL_ENDED, so wasMissed()
            // describes this call.
            if (sipProvider != null && sipProvider.wasMissed()) {
                notifications.showMissedCallNotification(number);
            }
            notifications.cancelIncomingCallNotification();
            notifications.cancelRunningCallNotification();
        }
        // Every state is broadcast, CALL_RINGING included. CALL_IDLE never arrives, since
        // finishCall sets it without announcing it.
        Intent intent = new Intent(CALL_ACTION);
        intent.putExtra("state", state);
        intent.putExtra("number", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showCallScreen(int state, String number) {
        // A service has no task, so NEW_TASK is needed.
        startActivity(new Intent(this, CallFrameGUIActivity.class).putExtra("number", number)
                .putExtra("state", state).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** An SMS or instant message arrived. */
    public void onIncomingMessage(String number, String text) {
        handler.post(new MessageNotificationRunnable(this, number, text));
    }
}
