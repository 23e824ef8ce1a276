/*
 * Handles a push wake-up by holding a screen-dim wake lock while it makes sure the SIP provider is
 * registered and running. It first sends a register if the switch address and port in the config
 * are valid. It then resumes a paused registration when it can, or restarts the provider when none
 * exists or it is not running. The wake lock is released and the wakeful intent completed even if
 * an exception is thrown.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class PushWakeRunnable implements Runnable {
    final DialerService service;
    final Intent intent;

    PushWakeRunnable(DialerService dialerService, Intent intent) {
        this.service = dialerService;
        this.intent = intent;
    }

    public final void run() {
        PowerManager.WakeLock wakeLock = ((PowerManager) this.service.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM:");
        // The lock is acquired before the try block, so the finally block that releases it can
        // only run while the lock is held.
        wakeLock.acquire();
        try {
            if (this.service.sipProvider != null && !SIPProvider.getConfig().isSwitchIpIntAndPortInvalid()) {
                Log.i("DialerService", "GOT_PUSH sending registration");
                this.service.sipProvider.sendRegister(60);
            }
            // Resuming is tried before restarting. If a provider is running and its registration
            // is not paused, only the register above is sent.
            if (this.service.sipProvider != null && this.service.sipProvider.isRegistrationPaused() && this.service.sipProvider.canResumeRegistration()) {
                Log.i("DialerService", "GOT_PUSH resuming registration");
                this.service.sipProvider.resumeRegistration();
            } else if (this.service.sipProvider == null || !this.service.sipProvider.isRunning()) {
                Log.i("DialerService", "GOT_PUSH restarting SIPProvider");
                this.service.restartSipProvider();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wakeLock.release();
            // the push's wakeful start keeps the device awake until this work is done
            GCMMessageReceiver.completeWakefulIntent(this.intent);
        }
    }
}
