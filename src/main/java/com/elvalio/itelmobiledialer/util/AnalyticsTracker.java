/*
 * Process-wide singleton that sends Firebase Analytics events tagged with the network type, app
 * version, stun version and operator code. getInstance creates it once under double-checked
 * locking and sets these values as user properties at that moment. logEventWithParams adds the
 * same values to each event, reading them fresh from DialerService's static state and the
 * "MobileDialer" preferences, so later changes show up in events even though the user properties
 * are never refreshed.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class AnalyticsTracker {

    private static AnalyticsTracker instance;
    private FirebaseAnalytics firebaseAnalytics;
    private SharedPreferences preferences;
    private Context context = null;

    private AnalyticsTracker(Context context) {
        // Keeping the application context means the singleton does not hold whatever activity or
        // service first called getInstance.
        this.context = context.getApplicationContext();
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
        this.preferences = this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker(context);

                    // User properties are set only when the instance is first created, so
                    // network_type holds the label for DialerService.networkType at that moment.
                    instance.firebaseAnalytics.setUserProperty("network_type", getNetworkType());
                    instance.firebaseAnalytics.setUserProperty("app_version", "4.0.5");
                    instance.firebaseAnalytics.setUserProperty("stun_version", SIPProvider.getVersion());
                    instance.firebaseAnalytics.setUserProperty("release_type", "RELEASE");
                }
            }
        }
        return instance;
    }

    public final void setOpcode(String opcode) {
        firebaseAnalytics.setUserProperty("opcode", opcode);
    }

    public final void logEvent(String status_code) {
        firebaseAnalytics.logEvent(status_code, null);
    }

    /**
     * Caller pairs go in first and the fixed keys after them, so a caller pair named network_type,
     * app_version, stun_version or opcode is overwritten.
     */
    public final void logEventWithParams(String status_code, StringPair... pairArray) {
        Bundle bundle = new Bundle();
        for (StringPair pair : pairArray) {
            bundle.putString(pair.first, pair.second);
        }

        bundle.putString("network_type", getNetworkType());
        bundle.putString("app_version", "4.0.5");
        bundle.putString("stun_version", SIPProvider.getVersion());

        // The stored op_code gets an "S" prefix for the SILVER dialer, a "P" prefix for PLATINUM,
        // and none otherwise. For example, a stored "123" on PLATINUM sends "P123", and with
        // nothing stored it sends just "P".
        if (DialerService.dialerType == DialerService.Dialer.SILVER) {
            bundle.putString("opcode", "S" + preferences.getString("op_code", ""));
        } else if (DialerService.dialerType == DialerService.Dialer.PLATINUM) {
            bundle.putString("opcode", "P" + preferences.getString("op_code", ""));
        } else {
            bundle.putString("opcode", preferences.getString("op_code", ""));

        }
        firebaseAnalytics.logEvent(status_code, bundle);
    }

    /**
     * Codes 100 through 107 each map to a fixed label, and any other value, including 0, gives
     * "Other Network".
     */
    private static String getNetworkType() {
        switch (DialerService.networkType) {
            case 100:
                return "Etisalat WiFi";
            case 101:
                return "Etisalat Mobile Data";
            case 102:
                return "Etisalat Social Pack";
            case 103:
                return "Etisalat Free Data";
            case 104:
                return "DU Mobile Data";
            case 105:
                return "DU Social Pack";
            case 106:
                return "DU Free Data";
            case 107:
                return "DU Wifi";
            default:
                return "Other Network";
        }
    }
}
