/*
 * Pauses the SIP registration and cancels the service's pending alarm, logging and swallowing any
 * exception so the caller's thread is not disrupted.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

final class PauseRegistrationRunnable implements Runnable {
    final DialerService service;

    PauseRegistrationRunnable(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        try {
            Log.i("DialerService", "PauseRegistration pausing registration now...");
            this.service.pauseRegistration();
            // The alarm is cancelled only if an alarm manager was set up; the pause still happens
            // without one.
            if (this.service.alarmManager != null) {
                this.service.alarmManager.cancel(this.service.alarmIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
