/*
 * Fetches the current Firebase messaging token on the IntentService worker thread and stores it in
 * the private "MobileDialer" preferences under "gcm_registration_id", writing only when it differs
 * from what is stored. Any exception is logged and swallowed, so a failed fetch leaves the stored
 * token as it was.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Service to retrieve Firebase Cloud Messaging registration token and save it to Shared Preference.
 */
public class FCMRegistrationIntentService extends IntentService {

    public FCMRegistrationIntentService() {
        // The name labels the worker thread the IntentService runs onHandleIntent on.
        super("FCM_PUSH");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = null;
        try {
            // The default Firebase app is set up from the process resources before the instance ID
            // is requested from it.
            FirebaseApp.initializeApp(this);
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();

            // A null token means none is ready yet; the null check below then skips the write.
            token = instanceId.getToken();

            Log.e("FCM_PUSH", "FirebaseInstanceIDService got refreshed token: " + token);
            Log.i("FCM_PUSH", "FCM Registration Token: " + token);

            if (token != null) {
                SharedPreferences sharedPref;
                sharedPref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                String savedToken = sharedPref.getString("gcm_registration_id", "");
                // The empty-string default makes the first non-null token always count as changed,
                // so it is stored; an unchanged token causes no write.
                if (!savedToken.equals(token)) {
                    getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", token).apply();
                }
            }

        } catch (Exception e) {
            Log.e("FCM_PUSH", "Failed to complete token refresh", e);
        }
    }

}
