/*
 * Reacts to screen on and off broadcasts. When the screen turns on, it cancels the pending alarm
 * and then resumes a paused registration or restarts a provider that is missing or stopped. When
 * the screen turns off, it hands over to the service's onScreenOff. Other actions are ignored.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class ScreenStateReceiver extends BroadcastReceiver {
    final DialerService service;

    ScreenStateReceiver(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            Log.d("DialerService", "Screen is ON: "+intent.getAction());
            if (this.service.alarmManager != null) {
                // Cancelling first stops the alarm set for screen-off handling from firing while
                // the screen is on.
                this.service.alarmManager.cancel(this.service.alarmIntent);
            }
            // As in the push handler, resuming is preferred. A provider that is running and not
            // paused is left alone.
            if (this.service.sipProvider != null && this.service.sipProvider.isRegistrationPaused() && this.service.sipProvider.canResumeRegistration()) {
                Log.i("DialerService", "screenOnOffReceiver resuming registration");
                this.service.sipProvider.resumeRegistration();
            } else if (this.service.sipProvider == null || !this.service.sipProvider.isRunning()) {
                Log.i("DialerService", "screenOnOffReceiver restarting SIPProvider");
                this.service.restartSipProvider();
            }
        } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
            Log.d("DialerService", "Screen is OFF: "+intent.getAction());
            this.service.onScreenOff();
        }
    }
}
