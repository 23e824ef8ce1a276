/*
 * Runs a background loop that, about every three seconds, decides whether to call sendRegister
 * (followed by sendPresence when IM is on) or sendKeepAlive on the provider. The decision uses the
 * static registration flags, the provider's pending registerRequests and the saved username and
 * password. Other threads steer the loop through pause(), resumeRegistration() and cancelDelay(),
 * which share this object's monitor and interrupt status. stopRegistration() stops it by
 * interrupting the thread and joining it. expirySeconds is static, so every instance shares it,
 * and run() resets it to 60 on start.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class RegistrationThread extends Thread {

    private SIPProvider provider;
    private boolean running = false;
    private volatile boolean paused = true;
    private int pendingDelayMs = 0;
    /**
     * End time of the last cycle, so that at least 3000 ms pass between cycles. Example: if an
     * interrupt ends the final 3000 ms sleep after 1000 ms, the next cycle first sleeps the
     * remaining 2000 ms.
     */
    private long lastRequestTime = 0;

    static public int expirySeconds;
    private SharedPreferences prefs = null;
    /**
     * On the tenth cycle a registration is sent again even while registered, so with about 3 s per
     * cycle the refresh comes roughly every 30 s, inside the 60 s default expiry.
     */
    private int cycleCount = 0;

    public RegistrationThread(SIPProvider provider) {
        super("SIPRegistration");
        this.provider = provider;
        prefs = provider.getContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @Override
    public final void run() {
        this.running = true;
        this.paused = false;
        expirySeconds = 60;

        while (this.running == true) {

            // use pausing as outside entered delay
            if (this.pendingDelayMs > 0) {
                try {
                    sleep(this.pendingDelayMs);
                    this.pendingDelayMs = 0;
                } catch (InterruptedException e) {
                    continue; // maybe stopped or cancelled
                }
            }

            // pause() only sets the flag, so a pause takes effect here, after any cycle already in
            // progress has finished.
            if (this.paused == true) {
                Log.d("SIPRegistration", "pausing registration");
                synchronized (this) {
                    try {
                        if (this.paused == true) this.wait(); // waiting for resumeRegistration(), unless it came before the lock
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue; // stopped, or a cancelled delay: check again before sending
                    }
                }
            }
            
            try {
                cycleCount = cycleCount % 10 + 1; // 1 to 10, also while there are no credentials
                while (System.currentTimeMillis() - this.lastRequestTime < 3000L) {
                    sleep(3000L - (System.currentTimeMillis() - this.lastRequestTime));
                }

                if (prefs.getString("username", "").length() > 0 && prefs.getString("password", "").length() > 0) {
                    // Sends when the tenth cycle falls while registered, when register requests
                    // are pending, when not registered, or when IM is on and presence is
                    // unpublished. Otherwise a registered client only sends keep-alives, and only
                    // with enableSocialBypass set to 1.
                    if ((cycleCount == 10 && SIPProvider.registered) || provider.registerRequests > 0 || !SIPProvider.registered
                            || (SIPProvider.getConfig().IM && !SIPProvider.presencePublished)) {
                        
                        provider.sendRegister(expirySeconds);
                        if (SIPProvider.getConfig().IM == true) {
                            provider.sendPresence(prefs.getString("presence_status", ""), prefs.getString("presence_note", ""));
                        }

                        if (cycleCount == 10) {
                            cycleCount = 0;
                        }
                    }
                    else if (SIPProvider.registered && SIPProvider.getConfig().enableSocialBypass == 1) {
                        provider.sendKeepAlive();
                    }
                }

                this.lastRequestTime = System.currentTimeMillis();
                sleep(3000L);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setExpirySeconds(int expirySeconds) {
        RegistrationThread.expirySeconds = expirySeconds;
    }

    /**
     * Clears running before interrupting so the woken loop exits, then blocks the caller until
     * run() returns; calling it from the registration thread itself would wait forever.
     */
    public final synchronized void stopRegistration() {
        if (this.running == true) {
            this.running = false;
            this.interrupt();
            try {
                this.join();
                Log.d("SIPRegistration", this.getName() + " exited successully.");

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.e("arefin", "interrupted while joining " + this.getName());
            }
        }
    }

    /**
     * Cancels the outside entered delay.
     */
    public final synchronized void cancelDelay() {
        this.pendingDelayMs = 0;

        if (this.running == true) {
            this.interrupt();
        }

    }

    public final void pause() {
        Log.v("SipRegistration", "Pausing registration");
        this.paused = true;
    }

    public final void resumeRegistration() {
        Log.v("SipRegistration", "Resuming registration");
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Unlike resumeRegistration(), this sends no notify, so a thread already blocked in wait()
     * stays blocked; it only has an effect before the loop reaches its pause check.
     */
    public final void clearPause() {
        Log.v("SipRegistration", "unPausing registration");
        this.paused = false;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final boolean isRegistering() {
        return this.isAlive() && this.running && !this.paused;
    }
}
