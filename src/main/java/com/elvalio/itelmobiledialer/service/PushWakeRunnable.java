package com.elvalio.itelmobiledialer.service;

import android.os.PowerManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class PushWakeRunnable implements Runnable {
    final DialerService service;

    PushWakeRunnable(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        try {
            PowerManager.WakeLock wakeLock = ((PowerManager) this.service.getSystemService("power")).newWakeLock(6, "GCM:");
            wakeLock.acquire();
            if (this.service.sipProvider != null && !SIPProvider.getConfig().isSwitchIpIntAndPortInvalid()) {
                Log.i("DialerService", "GOT_PUSH sending registration");
                this.service.sipProvider.sendRegister(60);
            }
            if (this.service.sipProvider != null && this.service.sipProvider.isRegistrationPaused() && this.service.sipProvider.canResumeRegistration()) {
                Log.i("DialerService", "GOT_PUSH resuming registration");
                this.service.sipProvider.resumeRegistration();
            } else if (this.service.sipProvider == null || !this.service.sipProvider.isRunning()) {
                Log.i("DialerService", "GOT_PUSH restarting SIPProvider");
                this.service.restartSipProvider();
            }
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
