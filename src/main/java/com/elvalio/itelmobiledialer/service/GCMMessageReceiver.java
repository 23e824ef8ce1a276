/*
 * Turns incoming push broadcasts with the c2dm RECEIVE action into a wakeful start of
 * DialerService carrying a got_push extra. Only pushes with a type extra start the service. Type
 * "0" also sets the static audioCallPending flag.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GCMMessageReceiver extends WakefulBroadcastReceiver {
    public static String textKey = "push_text";
    public static String senderKey = "push_sender";
    public static String callIdKey = "push_callid";
    /**
     * This class only ever sets it to true; it never clears it.
     */
    public static boolean audioCallPending = false;

    public GCMMessageReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null || !intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
            return;

        String type = intent.getStringExtra("type");
        String number = intent.getStringExtra("number");
        String message = intent.getStringExtra("message");
        String callId = intent.getStringExtra("CallID");

        Log.d("GCM", "received message action " + type + " " + number + " " + message);

        if (type != null) {
            Log.d("GCMMessageListener", "GCM received message action " + (type.equals("1") ? "message" : "text") + " " + number + " " + message);

            // Type "1" only logs. Types other than "0" and "1" still start the service.
            if(type.equals("1")){
                Log.i("GCMMessageListener", "GCM Got Push notification for Text Message from " + number);
            }else if(type.equals("0")){
                Log.i("GCMMessageListener", "GCM Got Push notification for audio call from: " + number);
                GCMMessageReceiver.audioCallPending = true;
            }

            Intent serviceIntent = new Intent(context, DialerService.class);
            serviceIntent.putExtra("got_push", "");
            // startWakefulService holds a wake lock until completeWakefulIntent is called with
            // this intent.
            startWakefulService(context, serviceIntent);
        }
    }

}
