/*
 * Gets a GCM registration id on a background AsyncTask and saves it in the MobileDialer shared
 * preferences under gcm_registration_id. On API 15 and below, register() first stops with a toast
 * when the device has no Google account. onPostExecute runs on the main thread and writes the id
 * only when it is non-empty and differs from the stored one.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.io.IOException;

public final class GcmRegistrationHelper {
    private Context context;

    public GcmRegistrationHelper(Context context) {
        this.context = context;
    }

    /**
     * Registers the application with Google Cloud Messaging servers asynchronously.
     * <p>
     * Stores the registration ID in the application's shared preferences.
     */
    public final void register() {
        int level = android.os.Build.VERSION.SDK_INT;
        Log.d("debug", "device level " + String.valueOf(level));
        if(level <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AccountManager am = AccountManager.get(context);
            Account[] ac = am.getAccountsByType("com.google");
            boolean googleLoggedIn = ac.length > 0;
            if(!googleLoggedIn) {
                Toast.makeText(context, R.string.you_need_to_login_to_your_google_account, Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks; on Honeycomb and
            // later, a plain execute() would queue it on the shared serial executor.
            new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            new RegisterTask().execute((Void[]) null);
        }
    }

    public final class RegisterTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objects) {
            return fetchRegistrationId();
        }

        @Override
        protected final void onPostExecute(Object o) {
            String registrationId = (String)o;
            String oldRegistrationId = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                    .getString("gcm_registration_id", "");
            // an empty id is a failed registration: the stored one stays
            if (registrationId.length() > 0 && !oldRegistrationId.equals(registrationId)) {
                // commit() writes synchronously, on the main thread here.
                context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                        .edit().putString("gcm_registration_id", registrationId).commit();
            }
        }

        /**
         * Returns "" when register throws IOException or NullPointerException; any other exception
         * is not caught here. register blocks on the network, which is why it runs in
         * doInBackground.
         */
        private String fetchRegistrationId() {

            String registrationId = "";
            try {
                registrationId = GoogleCloudMessaging.getInstance(context).register("YOUR_GCM_SENDER_ID");
            }catch (IOException | NullPointerException e){
            }

            return registrationId;
        }
    }
}
