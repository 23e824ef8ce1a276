/*
 * Shared base for the app's activities. On creation it applies the interface language saved in the
 * private "MobileDialer" preferences. It also shows the update dialog when an update is available
 * and the configuration marks updates as mandatory. While the activity is in the foreground, it
 * listens on the local broadcast bus for DialerService.CONFIG_ACTION and hands those broadcasts to
 * an UpdateCheckReceiver bound to this activity.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

public class BaseActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    /**
     * Each activity instance has its own receiver, registered in onResume and unregistered in
     * onPause, so it handles broadcasts only while the activity is resumed.
     */
    private final UpdateCheckReceiver updateCheckReceiver = new UpdateCheckReceiver(this);

    static {
        // Runs once, when the class is loaded, before any subclass inflates layouts that use
        // vector drawables.
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Any failure here, such as a saved position past the end of the array, is printed and the
        // activity keeps its current locale.
        try {
            android.util.Log.e("RootActivity","Init Language is called");
            // The saved value is a position in R.array.country_array, and that entry becomes the
            // locale's language; when nothing is saved, position 0 is used.
            int whichIso = preferences.getInt("language_iso_position",0);
            android.util.Log.e("RootActivity","iso:"+String.valueOf(whichIso));
            android.content.res.Resources res = getBaseContext().getResources();
            android.util.DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new java.util.Locale(getResources().getStringArray(R.array.country_array)[whichIso]);
            res.updateConfiguration(conf, dm);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        if(RandomUtils.isUpdateAvailable()&& SIPProvider.getConfig().mandatoryAutoUpdate) {
            RandomUtils.showUpdateDialog(this, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateCheckReceiver,
                new IntentFilter(DialerService.CONFIG_ACTION));
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, so the registration made in onResume is removed on
        // every pause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateCheckReceiver);
        super.onPause();
    }
}
