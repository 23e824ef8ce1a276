/*
 * Handles incoming Firebase data messages and token updates. For each message with a non-empty
 * data map it reads the optional "link", "title" and "body" keys, stores a MessageEntry through
 * MessageStore, starts DialogActivity to show the text and then posts a system notification. A
 * non-empty link sets the entry type to 1, adds a link extra to the dialog and adds an "open"
 * action to the notification. New tokens go to the same preference key that
 * FCMRegistrationIntentService writes. Errors raised while handling a message are logged and
 * dropped, so a failure stops the remaining steps for that message only.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.util.RandomUtils;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

public class ReveFirebaseMessagingService extends FirebaseMessagingService {

    long lastMessageTime = 0;

    //retrieving and parsing payloads from the notification and invoke relevant methods to handle notification data
    @Override
    public final void onMessageReceived(RemoteMessage message) {
        try {
            String link = "";
            String title = "";
            String msg = "";
            // A message whose data map is empty produces no entry, dialog or notification.
            if (message.getData().size() > 0) {
                // Keys that are absent keep their empty-string defaults.
                if (message.getData().containsKey("link")) {
                    link = message.getData().get("link");
                }
                if (message.getData().containsKey("title")) {
                    title = message.getData().get("title");
                }
                if (message.getData().containsKey("body")) {
                    msg = message.getData().get("body");
                }
                Log.i("FCM_PUSH", "From: " + message.getFrom() + " message: " + msg + " title: " + title + " link: " + link);

                Log.i("FCM_PUSH", "Going to create message entry!!");
                MessageEntry messageEntry = new MessageEntry();
                messageEntry.body = msg;
                messageEntry.title = title;
                messageEntry.time = System.currentTimeMillis();
                messageEntry.status = 0;
                // The same emptiness test on link decides the entry type here, the dialog extra
                // and the notification action below, so all three agree: for example, link ""
                // gives type 0, no extra and no action.
                if (!TextUtils.isEmpty(link)) {
                    messageEntry.type = 1;
                } else {
                    messageEntry.type = 0;
                }
                MessageStore.getInstance(this).addMessage(messageEntry);
                Log.i("FCM_PUSH", "message entry created");

                Log.i("FCM_PUSH", "Going to create alert dialog");
                Intent intent = new Intent(this, DialogActivity.class);
                // NEW_TASK is needed to start an activity from a service context; REORDER_TO_FRONT
                // brings an existing DialogActivity in the task forward instead of stacking a
                // second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
                intent.putExtra("KEY_DIALOG_MESSAGE", msg);
                intent.putExtra("KEY_DIALOG_TITLE", title);
                if (!TextUtils.isEmpty(link)) {
                    // The link extra is put only when a link exists, so the dialog can detect its
                    // absence by the missing key.
                    intent.putExtra("KEY_DIALOG_LINK", link);
                }
                startActivity(intent);
                Log.i("FCM_PUSH", "alert dialog created");

                Log.i("FCM_PUSH", "Going to create notification");
                NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // notify replaces any shown notification that has the same id, so the id decides
                // whether this message stacks or replaces.
                int notificationId = RandomUtils.getRandomId();

                Intent i = new Intent(this, NotificationActivity.class);
                // With a fixed request code 1202 and an identical intent, every notification
                // shares one PendingIntent to NotificationActivity; FLAG_UPDATE_CURRENT keeps that
                // shared one current.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 1202, i, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
                builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(msg).setLights(Color.RED, 1000, 1000);
                if (!TextUtils.isEmpty(link)) {
                    Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
                    openLinkIntent.setData(Uri.parse(link));
                    // The link travels as intent data, and PendingIntent matching compares data,
                    // so different links give separate PendingIntents even though all use request
                    // code 1245.
                    PendingIntent openLink = PendingIntent.getActivity(this, 1245, openLinkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_action_open, "open", openLink);
                }

                NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle();
                bs.setBigContentTitle(title);
                bs.setSummaryText("Update");
                bs.bigText(msg);

                builder.setStyle(bs);
                // With auto-cancel off, tapping the notification leaves it in the shade.
                builder.setAutoCancel(false);
                // Priority takes effect before Android O; from O onward the channel importance set
                // below governs.
                builder.setPriority(Notification.PRIORITY_MAX);

                Notification notification = builder.build();
                // The flags are ORed into the built object so the values the builder already set
                // are kept.
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                // The channel must exist before notify on O and later, or the notification is not
                // shown; creating it again with the same id does not reset settings the user
                // changed.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // the channel the builder names
                    mNM.createNotificationChannel(new android.app.NotificationChannel("default", "Messages",
                            NotificationManager.IMPORTANCE_DEFAULT));
                }
                mNM.notify(notificationId, notification);
                Log.i("FCM_PUSH", "notification created");
            }
        } catch (Exception e) {
            Log.e("FCM_PUSH", "Exception parsing notification", e);
            e.printStackTrace();
        }

    }

    //invoked when firebase has updated a token; stores the new token in the shared preferences
    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("FCM_PUSH", "New Token: " + token);
        // The same compare-then-write rule as the registration service applies, so both paths
        // leave one consistent stored token.
        if (token != null) {
            SharedPreferences sharedPref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            String savedToken = sharedPref.getString("gcm_registration_id", "");
            if (!savedToken.equals(token)) {
                getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", token).apply();
            }
        }
        Log.e("FCM_PUSH", "sendRegistrationToServer: " + token);
    }
}
