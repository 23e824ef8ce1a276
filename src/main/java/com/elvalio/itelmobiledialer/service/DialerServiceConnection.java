/*
 * Handles the bind result for DialerServiceBinder. It unwraps DialerService.LocalBinder into the
 * binder's service field and wakes a waiting getService call, and it clears the field on
 * disconnect.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class DialerServiceConnection implements ServiceConnection {
    final DialerServiceBinder owner;

    DialerServiceConnection(DialerServiceBinder owner) {
        this.owner = owner;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.owner.service = ((DialerService.LocalBinder) binder).getService();
        Log.d("DialerServiceBinder", "Service connected");

        // service is set before notifying, so a woken waiter sees it. notify wakes one waiter; any
        // others see the value on their next 1 s recheck.
        synchronized(this.owner.lock) {
            try {
                this.owner.lock.notify();
                Log.d("DialerServiceBinder", "Releasing Service Lock");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        Log.d("DialerServiceBinder", "Service disconnected");
        this.owner.service = null;
        // the binding stays (Android reconnects when the service runs again): bound stays set for unbind()
    }
}
