package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** The config arrived after the screen was made: the screen in front checks for a mandatory update. */
final class UpdateCheckReceiver extends BroadcastReceiver {
    final Activity activity;

    UpdateCheckReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only a mandatory update interrupts here. The dialog goes on the activity given at
        // construction, not on the broadcast's context.
        if (RandomUtils.isUpdateAvailable() && SIPProvider.getConfig().mandatoryAutoUpdate) {
            RandomUtils.showUpdateDialog(activity, 0);
        }
    }
}
