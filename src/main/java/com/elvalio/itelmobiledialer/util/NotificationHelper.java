/*
 * Singleton that builds and posts the app's notifications on one channel named after the package:
 * the foreground-service notice, messages, missed calls, incoming calls and running calls. Each
 * show method first resolves a display name and a circular avatar for the number.
 * setNotificationContent then stores the small icon, title, text and large icon in shared fields
 * that the builder code reads, so the set-then-build order matters and the values carry over
 * between calls. Fixed ids let later calls replace or cancel the same notice: 10001 foreground,
 * 10002 message, 10003 missed call, 40006 incoming and 40007 running.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

public final class NotificationHelper {

    private static NotificationHelper instance;
    private int iconResId;
    private String title;
    private Spannable text;
    private Context context;
    private NotificationManager notificationManager;
    private String channelId;
    /**
     * Decoded once from the person drawable and used when a contact has no photo, or, in the
     * message and missed-call paths, when circling the photo fails.
     */
    private Bitmap defaultIcon;
    /**
     * Shared with the builders, and null means no large icon is attached.
     */
    private Bitmap largeIcon = null;

    /**
     * Stores the given context as is, so the first caller of getInstance decides which context the
     * singleton keeps for its whole life.
     */
    private NotificationHelper(Context ctx) {
        context = ctx;
        defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.person);

        notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The package name serves as the channel id, and every builder passes it. From API level O
        // onward, the channel is created here, with high importance and private lock-screen
        // visibility, before anything is posted.
        final String channelId = context.getPackageName();
        int importance = NotificationManager.IMPORTANCE_HIGH;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "Notification", importance);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        this.channelId = channelId;
    }

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    // type 0 marks a message notification, any other value a missed call; type + 1 is the PendingIntent's request code
    private Notification buildNotification(int type) {
        Intent rootIntent = new Intent(context, RootActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing RootActivity forward and delivers the
        // intent to it, instead of stacking a new instance.
        rootIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (type == 0) {
            rootIntent.putExtra("hi", "im");
        } else {
            rootIntent.putExtra("missed", "missed");
        }
        // Request codes 1 for messages and 2 for missed calls keep the two PendingIntents apart.
        // Intents that differ only in their extras count as equal, so with one shared code,
        // UPDATE_CURRENT would overwrite the other's extras.
        PendingIntent pActivity = PendingIntent.getActivity(context, type + 1, rootIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        androidx.core.app.NotificationCompat.Builder mCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, channelId);
        // Both branches build the same chain, and the first also attaches the large icon that
        // setNotificationContent supplied.
        if (largeIcon != null) {
            mCompatBuilder.setContentIntent(pActivity).setLargeIcon(largeIcon)
                    .setSmallIcon(iconResId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(title + " : " + text)
                    .setColor(context.getResources().getColor(R.color.appGreen))
                    .setLights(Color.GREEN, 1000, 1000);
        } else {
            mCompatBuilder.setContentIntent(pActivity)
                    .setSmallIcon(iconResId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(title + " : " + text)
                    .setColor(context.getResources().getColor(R.color.appGreen))
                    .setLights(Color.GREEN, 1000, 1000);
        }

        Notification notification = mCompatBuilder.build();
        // Sound, vibration, cancel-on-tap and lights are added after build() by setting the legacy
        // defaults and flags on the Notification itself.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        return notification;
    }

    /**
     * Sets the shared fields directly instead of through setNotificationContent, so largeIcon is
     * cleared. The ongoing flag keeps the notice from being swiped away while the service runs in
     * the foreground.
     */
    public final void startForegroundNotification(Service s) {
        String appName = context.getString(R.string.app_name);
        iconResId = com.elvalio.mobiledialer.voiz.ice_cool_new.R.drawable.favicon;
        title = appName;
        largeIcon = null;
        text = SmileyParser.parseSmileys(context, "Application Running");

        Intent rootIntent = new Intent(context, RootActivity.class);
        rootIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pActivity =
                PendingIntent.getActivity(context,
                        0,
                        rootIntent,
                        0);

        androidx.core.app.NotificationCompat.Builder mCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, channelId);
        mCompatBuilder.setContentIntent(pActivity)
                .setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(context.getResources().getColor(R.color.appGreen))
                .setLights(Color.GREEN, 1000, 1000);

        Notification notification = mCompatBuilder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Id 10001 is the same one updateForegroundNotification posts under to change the status
        // text.
        s.startForeground(10001, notification);
    }

    /** The running notification with the service's status text in place of "Application Running". */
    public final void updateForegroundNotification(Service s, String status) {
        Intent rootIntent = new Intent(context, RootActivity.class);
        rootIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, rootIntent, 0))
                .setSmallIcon(R.drawable.favicon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(status)
                .setOngoing(true);
        // Posting under the foreground id replaces the existing notice. It is built from fixed
        // values, so the shared fields are left untouched.
        notificationManager.notify(10001, builder.build());
    }

    /**
     * The name falls back to the raw number, and the photo falls back to defaultIcon both when it
     * is missing and when toCircle returns null. The message passes through SmileyParser here and
     * again in setNotificationContent, and toString() drops the spans in between.
     */
    public final void showMessageNotification(String number, String message) {
        String from = number;
        String name = SubscriptionUtil.getContactName(context, number);
        if (name != null) {
            from = name;
        }

        Bitmap icon = SubscriptionUtil.getContactImage(context, number);
        if (icon == null) {
            icon = defaultIcon;
        }
        icon = ImageUtil.toCircle(icon);
        if (icon == null) {
            icon = defaultIcon;
        }

        setNotificationContent(from, SmileyParser.parseSmileys(context, message).toString(), icon);
        // With a single id, each new message replaces the previous message notification.
        notificationManager.notify(10002, buildNotification(0));
    }

    /**
     * The title is the missed-call string and the text is the caller, the reverse of the message
     * layout. It is posted under 10003 so that cancelMissedCallNotification can clear it.
     */
    public final void showMissedCallNotification(String number) {
        String from = number;
        String name = SubscriptionUtil.getContactName(context, number);
        if (name != null) {
            from = name;
        }

        Bitmap icon = SubscriptionUtil.getContactImage(context, number);
        if (icon == null) {
            icon = defaultIcon;
        }
        icon = ImageUtil.toCircle(icon);
        if (icon == null) {
            icon = defaultIcon;
        }

        setNotificationContent(context.getString(R.string.missed_call), from, icon);
        notificationManager.notify(10003, buildNotification(1));
    }

    /**
     * Unlike the message and missed-call paths, a null result from toCircle is stored as is, which
     * leaves largeIcon null, so no large icon is attached.
     */
    public final void showIncomingCallNotification(String number) {
        String from = number;
        String name = SubscriptionUtil.getContactName(context, number);
        if (name != null) {
            from = name;
        }

        Bitmap icon = SubscriptionUtil.getContactImage(context, number);
        if (icon == null) {
            icon = defaultIcon;
        }
        icon = ImageUtil.toCircle(icon);

        setNotificationContent(from, context.getString(R.string.incoming_call), icon);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId);

        // Both actions open CallFrameGUIActivity and differ only in the incoming_call extra, so
        // the separate request codes 1005 and 1004 keep them as distinct PendingIntents.
        Intent iCancel = new Intent(context, CallFrameGUIActivity.class);
        Intent iAccept = new Intent(context, CallFrameGUIActivity.class);

        iCancel.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        iCancel.putExtra("app.intent.incoming_call", "dismiss");
        PendingIntent pICancel = PendingIntent.getActivity(context, 1005, iCancel, PendingIntent.FLAG_UPDATE_CURRENT);

        iAccept.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        iAccept.putExtra("app.intent.incoming_call", "accept");
        PendingIntent pIAccept = PendingIntent.getActivity(context, 1004, iAccept, PendingIntent.FLAG_UPDATE_CURRENT);

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // Tapping the body sends the same intent as the accept action. The ongoing flag keeps the
        // notice in place until cancelIncomingCallNotification removes id 40006.
        builder.setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(text)
                .addAction(R.drawable.ic_end_call, context.getString(R.string.button_cancel), pICancel)
                .addAction(R.drawable.ic_call, context.getString(R.string.accept_button), pIAccept)
                .setContentIntent(pIAccept)
                .setOngoing(true)
                .setAutoCancel(true)
                .setColor(context.getResources().getColor(R.color.appGreen));


        Log.d("morgan", "buildIncomingCallNotification()");
        // Priority and category are set only on the API levels that introduced them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_CALL);
        }

        // The expanded view repeats the title and text as big text, so long text is shown in full.
        androidx.core.app.NotificationCompat.BigTextStyle style = new androidx.core.app.NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(text);
        builder.setStyle(style);

        Notification notification = builder.build();

        Log.d("morgan", "buildIncomingCallNotification()");
        notificationManager.notify(40006, notification);
    }

    /**
     * Follows the same shape as the incoming call, but with only a cancel action, low priority and
     * a zero vibration pattern, so the ongoing call does not vibrate. Tapping the body opens
     * CallFrameGUIActivity with running_call set to accept.
     */
    public final void showRunningCallNotification(String number) {
        String from = number;
        String name = SubscriptionUtil.getContactName(context, number);
        if (name != null) {
            from = name;
        }

        Bitmap icon = SubscriptionUtil.getContactImage(context, number);
        if (icon == null) {
            icon = defaultIcon;
        }
        icon = ImageUtil.toCircle(icon);

        setNotificationContent(from, context.getString(R.string.ongoing_call), icon);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId);

        Intent iAccept = new Intent(context, CallFrameGUIActivity.class);
        Intent iCancel = new Intent(context, CallFrameGUIActivity.class);

        iAccept.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        iAccept.putExtra("app.intent.running_call", "accept");
        // Codes 1006 and 1007 differ from the incoming call's 1004 and 1005, so these intents
        // never overwrite the incoming-call actions while both notices exist.
        PendingIntent pIAccept = PendingIntent.getActivity(context, 1006, iAccept, PendingIntent.FLAG_UPDATE_CURRENT);

        iCancel.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        iCancel.putExtra("app.intent.running_call", "dismiss");
        PendingIntent pICancel = PendingIntent.getActivity(context, 1007, iCancel, PendingIntent.FLAG_UPDATE_CURRENT);

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        builder.setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(text)
                .addAction(R.drawable.ic_end_call, context.getString(R.string.button_cancel), pICancel)
                .setOngoing(true)
                .setContentIntent(pIAccept)
                .setAutoCancel(true)
                .setColor(context.getResources().getColor(R.color.appGreen))
                .setVibrate(new long[]{0});


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_CALL);
        }

        androidx.core.app.NotificationCompat.BigTextStyle style = new androidx.core.app.NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(text);
        builder.setStyle(style);

        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager.notify(40007, notification);
        Log.d("morgan", "CustomNotification showRunningCallNotification() end");
    }

    /**
     * Each cancel removes the notice posted under its matching fixed id, and cancelling a notice
     * that is not showing has no effect.
     */
    public final void cancelRunningCallNotification() {
        notificationManager.cancel(40007);
    }

    public final void cancelIncomingCallNotification() {
        notificationManager.cancel(40006);
    }

    public final void cancelMissedCallNotification() {
        notificationManager.cancel(10003);
    }

    /**
     * Used by all four show methods. The small icon is always favicon, and the message is turned
     * into a Spannable by SmileyParser.
     */
    private void setNotificationContent(String from, String msg, Bitmap icon) {
        this.iconResId = com.elvalio.mobiledialer.voiz.ice_cool_new.R.drawable.favicon;
        this.title = from;
        this.largeIcon = icon;
        this.text = SmileyParser.parseSmileys(context, msg);
    }
}
